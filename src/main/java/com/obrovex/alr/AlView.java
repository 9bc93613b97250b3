/*
 * Draws the reader page and turns touch input into reader commands. onTouchEvent tracks one
 * gesture at a time in the shared MousePoint state: ACTION_DOWN resets it, moves are sorted into a
 * one-finger vertical or horizontal shift or a two-finger gesture, and the release resolves a tap
 * or long press through handleTapOrLongPress, which falls back to a 3x3 grid of tap zones.
 * Commands go to the activity through onCustomCommand, and position changes go through setRecalc,
 * which ends selection modes, asks main_calc to recompute, may start a page-turn animation and
 * picks an e-ink refresh path. onDraw paints animation frames or the static page and schedules
 * further frames with postInvalidateDelayed. eINKCounter is shared by invalidate, onDraw and
 * setRecalc, so that once more than getEINKMax partial updates have happened in screen mode 0, a
 * full refresh is done.
 */
package com.obrovex.alr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obrovex.formats.AlMarker;
import com.obrovex.util.APIWrap;
import com.obrovex.util.N2EpdController;
import com.vallezo.android.sdk.device.DeviceInfo;
import com.vallezo.android.sdk.device.EpdController;
import com.vallezo.android.sdk.device.EpdController.UpdateMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AlView extends View {
    /**
     * Delay in milliseconds between animation frames. It is static, so every instance shares it.
     * setRecalc sets it to 10 when a page-turn animation starts, and in mode 2 with screen mode 3
     * it computes it from key_multiturn_middle, capped at 100.
     */
    private static long timeCadr = 25;

    /**
     * The cast in the constructor means this view can only be built with an AlReader3Activity as
     * its context; any other context throws ClassCastException.
     */
    AlReader3Activity activity;
    Context context;
    /**
     * Set when a selection drag is released in screen mode 2, or by setRecalc mode 10 in screen
     * mode 0. onDraw draws the context and cancel buttons only while it is true, and ACTION_DOWN
     * in screen mode 2 clears it.
     */
    private boolean paintContextMenu = false;
    /**
     * Both bitmaps are decoded on the first onDraw that shows the selection buttons and are then
     * kept. ACTION_DOWN hit-tests a button only once its bitmap is non-null, so before the first
     * such draw the button rectangles are ignored.
     */
    private Bitmap paintContextBitmap0 = null;
    private Bitmap paintCancelBitmap = null;

    /**
     * Time of the last REGAL refresh. setRecalc uses it to keep REGAL refreshes at least 1000 ms
     * apart.
     */
    private long lastRegalUseTime = 0;

    public AlView(Context context) {
        super(context);
        this.context = context;
        activity = (AlReader3Activity) context;
    }

    /**
     * State for the current touch gesture. ACTION_DOWN resets most of it, and the move, release
     * and long-press paths read and update it. Its private constructor still lets the enclosing
     * view create the single instance in mousePoint.
     */
    class MousePoint {
        private MousePoint() {
        }

        /**
         * Anchor points. Index 0 is the first finger and index 1 the second, which stays -1 until
         * ACTION_POINTER_DOWN. The shift handlers move an anchor forward by one step each time
         * they issue a command, so the finger's remaining distance is always measured from the
         * last step and not from where the touch began.
         */
        int[] downX = new int[]{0, 0};
        int[] downY = new int[]{0, 0};
        /**
         * Actions chosen at the first shift of a gesture. -1 means they have not been chosen yet.
         * 0 means no action for that direction, and the shift handlers then return without issuing
         * anything.
         */
        int primaryAction = -1;
        int secondaryAction = -1;

        /**
         * Axis lock for a one-finger drag. Once either flag is set, the gesture stays on that axis
         * until the next ACTION_DOWN.
         */
        boolean horizontalMoved = false;
        boolean verticalMoved = false;
        /**
         * Once true, later moves and the release of the gesture are ignored, apart from cleanup.
         * ACTION_DOWN is the only place that clears it. handleTapOrLongPress also leaves it false
         * in one selection case.
         */
        boolean gestureConsumed = false;
        /**
         * Cleared when the finger moves more than half of moveValue from the anchor. While it is
         * true, a move event arriving 1200 ms after the touch began counts as a long press, and a
         * long release still counts as a tap or press.
         */
        boolean tapCandidate = true;

        /**
         * One of the MULTI_* states. It becomes MULTI_PRESENT when two pointers are seen, and
         * onMyMulti then locks it to one slide axis or to the pinch.
         */
        int gestureState = 0;
        /**
         * In select mode, tells which end of the selection a drag moves: true for startPos, false
         * for stopPos. ACTION_DOWN or a long press chooses it, and ACTION_MOVE reads it.
         */
        boolean selectStartSide = false;
        /**
         * Position of the last single-pointer event. The delayed long-press task uses it, because
         * it runs without an event of its own.
         */
        int lastX = 0, lastY = 0;

        /**
         * onDraw fills these rectangles while the selection buttons are shown. ACTION_DOWN
         * hit-tests them with a 15 px margin on every side.
         */
        Rect contextButtonRect = new Rect();
        Rect cancelButtonRect = new Rect();
    }

    /**
     * How long in milliseconds the value overlay from setPaintTuneValue stays on screen.
     */
    private static final long PAINT_TUNEVALUE_TIME = 1500;
    private boolean paintTuneValue = false;
    private int paintTuneMode = 0;
    private long paintTuneValueStart = 0;
    /**
     * Reused by realPaintTuneValue and onDraw so that nothing is allocated during drawing. The
     * Paint keeps whatever color and text size the last drawing step left on it.
     */
    private Paint.FontMetrics mFM = new Paint.FontMetrics();
    private RectF mRect = new RectF();
    private Paint mPaint = new Paint();

    /**
     * States of a two-finger gesture. PRESENT means a second finger is down but no direction is
     * known yet. FONT is a pinch. SLIDEX and SLIDEY are parallel slides. Once a gesture leaves
     * PRESENT, only the branch that matches its state can continue.
     */
    private static final int MULTI_NONE = 0;
    private static final int MULTI_PRESENT = 1;
    private static final int MULTI_FONT = 2;
    private static final int MULTI_SLIDEX = 3;
    private static final int MULTI_SLIDEY = 4;

    /**
     * Cancels the pending long-press task. Any movement that starts a shift, an extra pointer, a
     * release or a cancel calls it, so the task fires only for a finger held still for 1000 ms.
     */
    private void disableHLP() {
        handlerLP.removeCallbacks(task);
    }

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the view.
     */
    private final Handler handlerLP = new Handler();
    /**
     * Posted 1000 ms after an ACTION_DOWN in screen mode 0 when touch is not locked. It runs the
     * long press at the last known finger position unless the gesture has already ended.
     */
    Runnable task = new Runnable() {
        public void run() {
            if (!AlApp.lock_touch && !mousePoint.gestureConsumed) {
                handleTapOrLongPress(true, mousePoint.lastX, mousePoint.lastY, getWidth(), getHeight());
            }
            // The gesture stays open only when the long-press tap mode is 2 and the screen is now
            // in mode 2, so the same finger can go on dragging the new selection. In every other
            // case the release and later moves are ignored.
            mousePoint.gestureConsumed = PrefManager.getTapMode(false) != 2 || AlApp.getScreenMode() != 2;
        }
    };

    private final Handler handlerASW2 = new Handler();
    boolean ASW2Restart = false;

    /**
     * The flag ensures that only one wave2Restarter is pending at a time. Each call moves the wave
     * animation to its next item and schedules a redraw after CustomAnimate.getWave2Time.
     */
    private void enableASW2() {
        if (ASW2Restart) return;
        ASW2Restart = true;
        CustomAnimate.wave2NextItem();
        handlerASW2.postDelayed(wave2Restarter, CustomAnimate.getWave2Time());
    }

    /**
     * Clears the guard and requests a redraw. If the animation of type 2 is still running, onDraw
     * then calls enableASW2 again.
     */
    Runnable wave2Restarter = new Runnable() {
        public void run() {
            ASW2Restart = false;
            postInvalidateDelayed(0);
        }
    };

    MousePoint mousePoint = new MousePoint();

    /**
     * Density-scaled movement threshold, 30 dp. At density 2.0 it is 60 px. It decides when a drag
     * picks an axis, and it is the step size of a horizontal shift; vertical and two-finger shifts
     * use twice this value unless the command asks for item height.
     */
    private int moveValue = (int) (30 * AlApp.main_metrics.density);
    /**
     * Hit-test tolerance of 10 dp, passed to the main_calc lookups for links, words, images and
     * text.
     */
    private int linkAreal = (int) (10 * AlApp.main_metrics.density);

    /**
     * With the counter at -1, the next increment gives 0, so the full refresh comes one partial
     * update later than it would from 0.
     */
    public void noUpdateEink() {
        eINKCounter = -1;
    }
    /**
     * A counter of 1000 exceeds getEINKMax for any maximum below 1000, so the next counted update
     * in screen mode 0 becomes a full refresh.
     */
    public void updateEink() {
    	eINKCounter = 1000;
    }
    
    /**
     * Leaves the selection: the screen mode goes back to 0, the marker is cleared, and setRecalc
     * mode 1 redraws the page.
     */
    public void clearSelect() {
        AlApp.setScreenMode(0);
        AlMarker.clear(AlApp.fMark0);
        setRecalc(1, -1, 0);
    }

    /**
     * Acts on a link according to its res code. Codes 3, 7 and 9 use the same bit-0x8000 rule:
     * they act directly or show dialog 1, 17 or 26. Code 8 opens a table, and code 2 moves the
     * page to link.pos. Any other code does nothing.
     */
    public void linkPress(AlLinkPressed link) {
        switch (link.res) {
            case 3: {
                // Bit 0x8000 of a_large opens the target directly. Otherwise a dialog asks
                // first, removed before showing so it is rebuilt for this link.
                if ((PrefManager.getInt(R.string.a_large) & 0x8000) != 0) {
                    activity.openWebLink();
                } else {
                    activity.removeDialog(1);
                    activity.showDialog(1);
                }
                break;
            }
            case 7: {
                if ((PrefManager.getInt(R.string.a_large) & 0x8000) != 0) {
                    activity.sendLinkByMail();
                } else {
                    activity.removeDialog(17);
                    activity.showDialog(17);
                }
                break;
            }
            case 9: {
                if ((PrefManager.getInt(R.string.a_large) & 0x8000) != 0) {
                    activity.openFileLink();
                } else {
                    activity.removeDialog(26);
                    activity.showDialog(26);
                }
                break;
            }

            case 8: {
                // the link text holds the number of the table to show
                if (AlApp.linkPressed.lnk != null && AlApp.linkPressed.lnk.length() > 0) {
                    // If parsing fails, tableNum stays 0 and no table opens. For example, "12"
                    // opens table 12 and "x1" opens nothing.
                    int tableNum = 0;
                    try {
                        tableNum = Integer.parseInt(AlApp.linkPressed.lnk);
                    } catch (Exception e) {
                    }
                    if (tableNum != 0) {
                        String tableBody = AlApp.ourInstance.getTableBody(tableNum);
                        // A null body means getTableBody has nothing for that number, and no
                        // activity starts. Otherwise the table screen is started with request code
                        // 15.
                        if (tableBody != null) {
                            Intent intent = new Intent(activity, AlReader3Table.class);
                            intent.putExtra("TABLE_BODY", tableBody);
                            activity.startActivityForResult(intent, 15);
                        }
                    }
                }
                break;
            }

            // Repositions the page at the link's target through setRecalc mode 6.
            case 2: {
                setRecalc(6, link.pos, 0);
            }
        }
    }

    /**
     * Handles moves while two fingers are down. long0 is the finger distance at the anchors and
     * long1 the current distance, and idx/idy are each finger's shift from its anchor. Four slide
     * tests and a pinch test run in turn, and each locks gestureState. For example, with moveValue
     * 60, both fingers moving 130 px down with under 60 px of sideways drift pass the
     * downward-slide test, because 130 is greater than 120.
     */
    private void onMyMulti(MotionEvent event) {
        int x0 = (int) APIWrap.getX(event, 0);
        int y0 = (int) APIWrap.getY(event, 0);
        int x1 = (int) APIWrap.getX(event, 1);
        int y1 = (int) APIWrap.getY(event, 1);
        int long0 = (int) Math.sqrt((mousePoint.downX[0] - mousePoint.downX[1]) * (mousePoint.downX[0] - mousePoint.downX[1]) + (mousePoint.downY[0] - mousePoint.downY[1]) * (mousePoint.downY[0] - mousePoint.downY[1]));
        int long1 = (int) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
        int idx0 = x0 - mousePoint.downX[0];
        int idy0 = y0 - mousePoint.downY[0];
        int idx1 = x1 - mousePoint.downX[1];
        int idy1 = y1 - mousePoint.downY[1];

        // Downward slide. Both fingers must move down more than 2*moveValue and sideways less than
        // moveValue. The actions come from key_multi_actionB and A, and the downward direction
        // issues the secondary one.
        if ((mousePoint.gestureState == MULTI_PRESENT || mousePoint.gestureState == MULTI_SLIDEY) && Math.abs(idx0) < moveValue && Math.abs(idx1) < moveValue && idy0 > moveValue * 2 && idy1 > moveValue * 2) {
            if (mousePoint.primaryAction == -1) {
                mousePoint.primaryAction = PrefManager.getInt(R.string.key_multi_actionB);
                mousePoint.secondaryAction = PrefManager.getInt(R.string.key_multi_actionA);
            }
            mousePoint.gestureState = MULTI_SLIDEY;
            // With touch locked, a downward two-finger slide sends command 39 and ends the
            // gesture. The other branches return silently when touch is locked.
            if (AlApp.lock_touch) {
                activity.onCustomCommand(39, 0);
                mousePoint.gestureConsumed = true;
                return;
            }

            int value = 0;

            // Command flag 32768 makes one step equal to one standard item height; otherwise a
            // step is 2*moveValue.
            if (ActionCommand.getCommandFlag(mousePoint.secondaryAction, 32768)) {
                value = AlApp.main_calc.getStandartItemHeight();
            } else {
                value = moveValue * 2;
            }

            // One command is issued per whole step, and both anchors advance by the step each
            // time. Commands without flag 4096 fire once and end the gesture. For example, with a
            // step of 120 and 370 px moved, a repeatable command fires three times (370, 250, 130)
            // and leaves 10 px.
            while (true) {
                if (y0 - mousePoint.downY[0] > value) {
                    mousePoint.downY[0] += value;
                    mousePoint.downY[1] += value;

                    activity.onCustomCommand(mousePoint.secondaryAction, 0);

                    if (!ActionCommand.getCommandFlag(mousePoint.secondaryAction, 4096)) {
                        mousePoint.gestureConsumed = true;
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        // Pinch: the finger distance has changed by more than moveValue since the anchors were
        // set.
        if ((mousePoint.gestureState == MULTI_PRESENT || mousePoint.gestureState == MULTI_FONT)
                && Math.abs(long1 - long0) > moveValue) {
            mousePoint.gestureState = MULTI_FONT;
            if (AlApp.lock_touch) {
                return;
            }

            // Unless bit 4 of a_large is set, a pinch only ends the gesture and sends no
            // command.
            if ((PrefManager.getInt(R.string.a_large) & 4) == 0) {
                mousePoint.gestureConsumed = true;
            } else {
                // Spreading the fingers sends 14 and pinching sends 15. The anchors are then reset
                // to the current points, so each further change of more than moveValue sends
                // another command.
                activity.onCustomCommand(long1 > long0 ? 14 : 15, 0);

                {
                    mousePoint.downX[0] = x0;
                    mousePoint.downY[0] = y0;
                    mousePoint.downX[1] = x1;
                    mousePoint.downY[1] = y1;
                }
            }
        }

        // Upward slide, the mirror of the downward test. It uses the primary action and moves both
        // anchors up by each step.
        if ((mousePoint.gestureState == MULTI_PRESENT || mousePoint.gestureState == MULTI_SLIDEY) && Math.abs(idx0) < moveValue && Math.abs(idx1) < moveValue && idy0 < -moveValue * 2 && idy1 < -moveValue * 2) {
            if (mousePoint.primaryAction == -1) {
                mousePoint.primaryAction = PrefManager.getInt(R.string.key_multi_actionB);
                mousePoint.secondaryAction = PrefManager.getInt(R.string.key_multi_actionA);
            }

            int value = 0;

            if (ActionCommand.getCommandFlag(mousePoint.primaryAction, 32768)) {
                value = AlApp.main_calc.getStandartItemHeight();
            } else {
                value = moveValue * 2;
            }

            mousePoint.gestureState = MULTI_SLIDEY;
            if (AlApp.lock_touch) {
                return;
            }

            while (true) {
                if (mousePoint.downY[0] - y0 <= value) {
                    break;
                }

                mousePoint.downY[0] -= value;
                mousePoint.downY[1] -= value;

                activity.onCustomCommand(mousePoint.primaryAction, 0);

                if (!ActionCommand.getCommandFlag(mousePoint.primaryAction, 4096)) {
                    mousePoint.gestureConsumed = true;
                    break;
                }
            }
        }

        // Rightward two-finger slide. The actions come from key_multi_actionD and C, and the
        // rightward direction issues the primary one.
        if ((mousePoint.gestureState == MULTI_PRESENT || mousePoint.gestureState == MULTI_SLIDEX) && Math.abs(idy0) < moveValue && Math.abs(idy1) < moveValue && idx0 > moveValue * 2 && idx1 > moveValue * 2) {
            if (mousePoint.primaryAction == -1) {
                mousePoint.primaryAction = PrefManager.getInt(R.string.key_multi_actionD);
                mousePoint.secondaryAction = PrefManager.getInt(R.string.key_multi_actionC);
            }

            int value = 0;

            if (ActionCommand.getCommandFlag(mousePoint.primaryAction, 32768)) {
                value = AlApp.main_calc.getStandartItemHeight();
            } else {
                value = moveValue * 2;
            }

            mousePoint.gestureState = MULTI_SLIDEX;
            if (AlApp.lock_touch) {
                return;
            }

            while (true) {
                if (x0 - mousePoint.downX[0] <= value) {
                    break;
                }

                mousePoint.downX[0] += value;
                mousePoint.downX[1] += value;

                activity.onCustomCommand(mousePoint.primaryAction, 0);

                if (!ActionCommand.getCommandFlag(mousePoint.primaryAction, 4096)) {
                    mousePoint.gestureConsumed = true;
                    break;
                }
            }
        }

        // Leftward two-finger slide. It issues the secondary action and moves both X anchors left
        // by each step.
        if ((mousePoint.gestureState == MULTI_PRESENT || mousePoint.gestureState == MULTI_SLIDEX) && Math.abs(idy1) < moveValue && Math.abs(idy0) < moveValue && idx0 < -moveValue * 2 && idx1 < -moveValue * 2) {
            if (mousePoint.primaryAction == -1) {
                mousePoint.primaryAction = PrefManager.getInt(R.string.key_multi_actionD);
                mousePoint.secondaryAction = PrefManager.getInt(R.string.key_multi_actionC);
            }

            int value = 0;

            if (ActionCommand.getCommandFlag(mousePoint.secondaryAction, 32768)) {
                value = AlApp.main_calc.getStandartItemHeight();
            } else {
                value = moveValue * 2;
            }

            mousePoint.gestureState = MULTI_SLIDEX;
            if (AlApp.lock_touch) {
                return;
            }

            while (true) {
                if (mousePoint.downX[0] - x0 <= value) {
                    break;
                }

                mousePoint.downX[0] -= value;
                mousePoint.downX[1] -= value;

                activity.onCustomCommand(mousePoint.secondaryAction, 0);

                if (!ActionCommand.getCommandFlag(mousePoint.secondaryAction, 4096)) {
                    mousePoint.gestureConsumed = true;
                    break;
                }
            }
        }
    }

    /**
     * One-finger horizontal drag. On its first call it picks the action pair. Each whole step of
     * moveValue then issues the action for the drag direction, and the anchor follows the finger.
     */
    private void onMyShiftX(int x00, int y00) {
        disableHLP();

        if (mousePoint.primaryAction == -1) {
            // A drag that both starts and stays within moveValue of the top edge uses action 23
            // for both directions in place of the left/right preferences.
            if ((mousePoint.downY[0] < moveValue * 1) && y00 < moveValue * 1) {
                mousePoint.primaryAction = 23;
                mousePoint.secondaryAction = 23;
            } else {
                mousePoint.primaryAction = PrefManager.getInt(R.string.key_leftright_actionB);
                mousePoint.secondaryAction = PrefManager.getInt(R.string.key_leftright_actionA);
            }
            // An action outside the ActionCommand.allAction range ends the gesture without issuing
            // anything.
            if (mousePoint.primaryAction < 0 ||
                    mousePoint.secondaryAction < 0 ||
                    mousePoint.primaryAction >= ActionCommand.allAction.length ||
                    mousePoint.secondaryAction >= ActionCommand.allAction.length) {
                mousePoint.gestureConsumed = true;
                return;
            }
        }

        int value = moveValue;

        // A leftward drag, or no horizontal change, uses the secondary action; a rightward drag
        // uses the primary one.
        if (x00 <= mousePoint.downX[0]) {
            if (mousePoint.secondaryAction == 0) {
                return;
            }

            while (true) {
                // For example, with moveValue 60 and a drag 130 px to the left, a repeatable
                // action fires at 130 and again at 70, and 10 px is left over.
                if (mousePoint.downX[0] - x00 <= value) {
                    break;
                }

                mousePoint.downX[0] -= value;
                // Bit 0x1000000 is added to a leftward step and 0x2000000 to a rightward step (see
                // the other branch). Both go to onCustomCommand together with the action number.
                activity.onCustomCommand(mousePoint.secondaryAction | 0x1000000, 0);

                if (!ActionCommand.getCommandFlag(mousePoint.secondaryAction, 4096)) {
                    mousePoint.gestureConsumed = true;
                    break;
                }
            }
        } else {
            if (mousePoint.primaryAction == 0) {
                return;
            }

            while (true) {
                if (x00 - mousePoint.downX[0] <= value) {
                    break;
                }

                mousePoint.downX[0] += value;
                activity.onCustomCommand(mousePoint.primaryAction | 0x2000000, 0);

                if (!ActionCommand.getCommandFlag(mousePoint.primaryAction, 4096)) {
                    mousePoint.gestureConsumed = true;
                    break;
                }
            }
        }
    }

    /**
     * One-finger vertical drag. On its first call it picks an action pair: a drag that starts and
     * stays within 2*moveValue of the left or right edge uses that edge's preference, and any
     * other drag uses the up/down preferences. Upward steps issue the primary action and downward
     * steps the secondary one.
     */
    private void onMyShiftY(int x00, int y00) {
        disableHLP();

        if (mousePoint.primaryAction == -1) {
            if ((mousePoint.downX[0] < moveValue * 2 && x00 < moveValue * 2) || (mousePoint.downX[0] > AlApp.main_metrics.widthPixels - moveValue * 2 && x00 > AlApp.main_metrics.widthPixels - moveValue * 2)) {

                // The start and the current point lie in the same edge band, so x00 alone decides
                // between the left-edge key and the right-edge key.
                mousePoint.primaryAction = PrefManager.getInt(x00 < moveValue * 2 ? R.string.key_upbottom_actionL : R.string.key_upbottom_actionR);

                // an edge action maps to a pair of up/down actions
                switch (mousePoint.primaryAction) {
                    case 34:
                        mousePoint.primaryAction = 20;
                        mousePoint.secondaryAction = 21;
                        break;
                    case 47:
                        mousePoint.primaryAction = 49;
                        mousePoint.secondaryAction = 50;
                        break;
                    case 48:
                        mousePoint.primaryAction = 51;
                        mousePoint.secondaryAction = 52;
                        break;
                    case 58:
                        mousePoint.primaryAction = 56;
                        mousePoint.secondaryAction = 57;
                        break;
                    case 35:
                        mousePoint.primaryAction = 14;
                        mousePoint.secondaryAction = 15;
                        break;
                    case 36:
                        mousePoint.primaryAction = 28;
                        mousePoint.secondaryAction = 29;
                        break;
                    // An edge preference that does not map to a pair falls back to the general
                    // up/down actions.
                    default:
                        mousePoint.primaryAction = PrefManager.getInt(R.string.key_upbottom_actionB);
                        mousePoint.secondaryAction = PrefManager.getInt(R.string.key_upbottom_actionA);
                        break;
                }

            } else {
                mousePoint.primaryAction = PrefManager.getInt(R.string.key_upbottom_actionB);
                mousePoint.secondaryAction = PrefManager.getInt(R.string.key_upbottom_actionA);
            }
            if (mousePoint.primaryAction < 0 ||
                    mousePoint.secondaryAction < 0 ||
                    mousePoint.primaryAction >= ActionCommand.allAction.length ||
                    mousePoint.secondaryAction >= ActionCommand.allAction.length) {
                mousePoint.gestureConsumed = true;
                return;
            }
        }

        // A finger moving up, or not moving vertically, takes the primary action.
        if (y00 <= mousePoint.downY[0]) {
            if (mousePoint.primaryAction == 0) {
                return;
            }

            int value = 0;
            if (ActionCommand.getCommandFlag(mousePoint.primaryAction, 32768)) {
                value = AlApp.main_calc.getStandartItemHeight();
            } else {
                value = moveValue * 2;
            }

            // Outside screen modes 3 and 4, action 0x10 is handled in bulk. For example, with a
            // step of 120 and a 300 px drag, mul is 2, the anchor moves 240 px, setRecalc(3, 2, 0)
            // runs, and the remaining 60 px carry over.
            if (AlApp.getScreenMode() != 3 && AlApp.getScreenMode() != 4 && mousePoint.primaryAction == 0x10) {
                int mul = (mousePoint.downY[0] - y00) / value;
                if (mul > 0) {
                    mousePoint.downY[0] -= value * mul;
                    setRecalc(3, mul, 0);
                }
            } else {
                // The pair 0x14/0x15 (reached from edge action 34) uses half a step. For example,
                // a step of 120 becomes 60.
                if (mousePoint.primaryAction == 0x14 && mousePoint.secondaryAction == 0x15) {
                    value >>= 1;
                }

                while (true) {
                    if (mousePoint.downY[0] - y00 <= value) {
                        break;
                    }

                    mousePoint.downY[0] -= value;
                    // The command gets bit 0x4000000 for an upward step. It also gets 0x20000000
                    // when the moved anchor is in the lower half of the view and 0x10000000
                    // otherwise. For example, with a height of 800, an anchor at 420 gets
                    // 0x20000000.
                    activity.onCustomCommand(mousePoint.primaryAction |
                            0x4000000 |
                            (mousePoint.downY[0] >= getHeight() >> 1 ? 0x20000000 : 0x10000000), 0);

                    if (!ActionCommand.getCommandFlag(mousePoint.primaryAction, 4096)) {
                        mousePoint.gestureConsumed = true;
                        break;
                    }
                }
            }
        } else {
            if (mousePoint.secondaryAction == 0) {
                return;
            }

            int value = 0;
            if (ActionCommand.getCommandFlag(mousePoint.secondaryAction, 32768)) {
                value = AlApp.main_calc.getStandartItemHeight();
            } else {
                value = moveValue * 2;
            }

            // Mirror of the upward bulk case: downward action 0x12 goes to setRecalc mode 5 with
            // the number of whole steps.
            if (AlApp.getScreenMode() != 3 && AlApp.getScreenMode() != 4 && mousePoint.secondaryAction == 0x12) {
                int mul = (y00 - mousePoint.downY[0]) / value;
                if (mul > 0) {
                    mousePoint.downY[0] += value * mul;
                    setRecalc(5, mul, 0);
                }
            } else {
                if (mousePoint.primaryAction == 0x14 && mousePoint.secondaryAction == 0x15) {
                    value >>= 1;
                }

                while (true) {
                    if (y00 - mousePoint.downY[0] <= value) {
                        break;
                    }

                    mousePoint.downY[0] += value;
                    // A downward step gets bit 0x8000000 in place of 0x4000000. The half-height
                    // bit is chosen the same way.
                    activity.onCustomCommand(mousePoint.secondaryAction |
                            0x8000000 |
                            (mousePoint.downY[0] >= getHeight() >> 1 ? 0x20000000 : 0x10000000), 0);

                    if (!ActionCommand.getCommandFlag(mousePoint.secondaryAction, 4096)) {
                        mousePoint.gestureConsumed = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws a box at the top of the view holding the setting's name on the left at the base font
     * size and its value on the right at 2.3 times that size. If either string is null, nothing is
     * drawn. The box is centred: for example, with a width of 1000, name width 200 and value width
     * 300, left is 235 and right is 765, so the two texts plus 30 px of padding fit.
     */
    private void realPaintTuneValue(Canvas canvas, int profile) {
        String name = ProfileManager.getPaintValueName(profile);
        String value = ProfileManager.getPaintValueString(profile);

        if (name == null || value == null) {
            return;
        }

        int w = getWidth();

        mPaint.setAntiAlias(ProfileManager.isClearType());
        mPaint.setTextSize(ProfileManager.getFontSize(3));
        mPaint.getFontMetrics(mFM);

        int lenT = (int) mPaint.measureText(name);
        // The height and text baseline below come from the metrics of the larger value font, which
        // sets the box height.
        mPaint.setTextSize((float) (ProfileManager.getFontSize(3) * 2.3));
        mPaint.getFontMetrics(mFM);

        int lenV = (int) mPaint.measureText(value);

        int height = (int) (mFM.bottom - mFM.top + mFM.leading + 0.5f);
        int topBack = 10;
        int leftBack = ((w - lenT - lenV) >> 1) - 15;
        int bot = (int) mFM.bottom;

        mRect.top = topBack;
        mRect.left = leftBack;
        mRect.right = w - mRect.left;
        mRect.bottom = mRect.top + height;

        // The box is first filled one pixel larger in color 22 and then filled at its true size in
        // color 21, which leaves a one-pixel border. ORing with 0xFF000000 makes both colors
        // opaque.
        mRect.top -= 1;
        mRect.left -= 1;
        mRect.right += 1;
        mRect.bottom += 1;

        mPaint.setColor(ProfileManager.getColor(22, false) | 0xFF000000);
        canvas.drawRoundRect(mRect, 5, 5, mPaint);

        mRect.top += 1;
        mRect.left += 1;
        mRect.right -= 1;
        mRect.bottom -= 1;

        mPaint.setColor(ProfileManager.getColor(21, false) | 0xFF000000);
        canvas.drawRoundRect(mRect, 5, 5, mPaint);

        mPaint.setColor(ProfileManager.getColor(22, false) | 0xFF000000);
        // Both texts share one baseline, lifted by the large font's bottom. The text size is set
        // back to the base size only for the name, so the Paint is left at that size.
        canvas.drawText(value, mRect.right - lenV - 10, mRect.bottom - bot, mPaint);
        mPaint.setTextSize(ProfileManager.getFontSize(3));
        canvas.drawText(name, mRect.left + 10, mRect.bottom - bot, mPaint);
    }

    /**
     * Reflected device refresh method, looked up on the first call that needs one and kept
     * afterwards. Device type 1 looks up invalidate(int), type 5 postInvalidate(int), and types 4
     * and 6 requestEpdMode(int). While the lookup has failed, the field stays null and the lookup
     * is tried again on each call.
     */
    Method epdMethod = null;

    /**
     * Records lastCommandTime, which onDraw uses to pace frames, and then chooses a refresh path
     * by device type. Types 1 and 5 count updates in eINKCounter and switch to a different refresh
     * once the count passes getEINKMax in screen mode 0. All other types call the plain
     * View.invalidate.
     */
    @Override
    public void invalidate() {
        Log.e("invalidate_start", AlApp.shtampTime());

        lastCommandTime = System.currentTimeMillis();

        if (AlApp.isDevice0() == 1) {
            try {
                // super.getClass() returns the runtime class of this view, and getMethod also
                // finds inherited public methods.
                if (epdMethod == null)
                    epdMethod = super.getClass().getMethod("invalidate", new Class[]{int.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                ++eINKCounter;
                // For example, with getEINKMax at 5, the counter climbs to 6, this draw uses the
                // plain View.invalidate, and the count restarts at 0. Other draws call
                // invalidate(3) through reflection.
                if (AlApp.getScreenMode() == 0 && eINKCounter > PrefManager.getEINKMax()) {
                    super.invalidate();
                    eINKCounter = 0;
                    return;
                }

                if (epdMethod != null)
                    epdMethod.invoke(this, new Object[]{3});
                else
                    super.invalidate();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            return;
        }

        // Device type 5 does the reverse of type 1: plain invalidate normally, and
        // postInvalidate(34) through reflection once the count passes the maximum.
        if (AlApp.isDevice0() == 5) {
            try {
                if (epdMethod == null) {
                    epdMethod = super.getClass().getMethod("postInvalidate", new Class[]{int.class});
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                ++eINKCounter;

                if (AlApp.getScreenMode() == 0 && eINKCounter > PrefManager.getEINKMax()) {
                    if (epdMethod != null)
                        epdMethod.invoke(this, new Object[]{34});
                    else
                        super.invalidate();

                    eINKCounter = 0;
                } else {
                    super.invalidate();
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            return;

        }

        super.invalidate();
    }

    private long lastCommandTime = 0;

    /**
     * Ends the current gesture, so later moves and the release are ignored until the next
     * ACTION_DOWN.
     */
    public void disableNextShift() {
        mousePoint.gestureConsumed = true;
    }

    /**
     * Count of updates since the last full e-ink refresh. invalidate, onDraw (device type 2) and
     * setRecalc (types 3, 4, 6 and 8) each increment it, and it is reset when the threshold
     * triggers.
     */
    private int eINKCounter = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        // Device type 2 sets the controller mode before each draw. After more than getEINKMax
        // draws in screen mode 0 one draw uses the full mode and the count restarts. Bit 0x4000 of
        // a_large chooses between the two partial modes.
        if (AlApp.isDevice0() == 2) {
            eINKCounter++;
            if (AlApp.getScreenMode() == 0 && eINKCounter > PrefManager.getEINKMax()) {
                N2EpdController.setMode(2, 0, 5, activity);
                eINKCounter = 0;
            } else {
                if ((PrefManager.getInt(R.string.a_large) & 0x4000) != 0) {
                    N2EpdController.setMode(2, 1, 5, activity);
                } else {
                    N2EpdController.setMode(2, 5, 2, activity);
                }
            }
        }

        // When neither animation is running, the page provider of glsfv is detached.
        if (activity.glsfv != null && CustomAnimate.isWorkList == 0 && !CustomAnimate.isWorkAS && activity.glsfv.isPageProvider())
            activity.glsfv.setPageProvider0(null);
        // process_as draws one frame of this animation from the two page bitmaps; the inactive one
        // is at index 1 - btm_active. If it returns true, the next frame is scheduled: type 2 goes
        // through enableASW2, and other types wait for what is left of timeCadr since the last
        // invalidate. For example, with timeCadr 25 and 10 ms gone, the delay is 15; past 25 ms it
        // is 1.
        if (CustomAnimate.isWorkAS) {
            if (CustomAnimate.process_as(canvas, AlApp.main_calc.btm[1 - AlApp.main_calc.btm_active], AlApp.main_calc.btm[AlApp.main_calc.btm_active])) {
                long dt;
                if (CustomAnimate.getTypeAS() == 2) {
                    enableASW2();
                } else {
                    dt = System.currentTimeMillis() - lastCommandTime;
                    if (dt > timeCadr)
                        dt = 1;
                    else
                        dt = timeCadr - dt;
                    postInvalidateDelayed(dt);
                }
            } else if (!setRecalc(2, -1, 0)) {
                // Reached when the frame sequence has ended and setRecalc(2) reports that the
                // start point did not move. The page is recalculated in mode 1 and redrawn 200 ms
                // later.
                setRecalc(1, -1, 0);
                postInvalidateDelayed(200);
            }
        } else {
            // The return value of CustomAnimate.process sets the next frame: -1 stops, 0 continues
            // after 10 ms only while glsfv provides pages, 1 continues after timeCadr, and 2
            // continues after 100 ms.
            if (CustomAnimate.isWorkList != 0) {
                switch (CustomAnimate.process(canvas,
                        AlApp.main_calc.btm[1 - AlApp.main_calc.btm_active],
                        AlApp.main_calc.btm[AlApp.main_calc.btm_active])) {
                    case -1: {
                        break;
                    }
                    case 0: {
                        if (activity.glsfv != null && activity.glsfv.isPageProvider())
                            postInvalidateDelayed(10);
                        break;
                    }
                    case 1: {
                        postInvalidateDelayed(timeCadr);
                        break;
                    }
                    case 2: {
                        postInvalidateDelayed(100);
                    }
                }
            }
        }

        // The static page is drawn only when no animation is running, because the animation paths
        // above paint the whole frame themselves.
        if (CustomAnimate.isWorkList == 0 && !CustomAnimate.isWorkAS) {
            AlApp.main_calc.drawText(this, canvas);
        }

        // The overlay lasts PAINT_TUNEVALUE_TIME from setPaintTuneValue. The first draw after it
        // has expired clears the flag. Until then a redraw is requested every 100 ms, except while
        // a running animation of a type other than 2 already requests its own frames.
        if (paintTuneValue) {
            if (System.currentTimeMillis() - paintTuneValueStart >= PAINT_TUNEVALUE_TIME) {
                paintTuneValue = false;
            } else {
                realPaintTuneValue(canvas, paintTuneMode);

                if (!CustomAnimate.isWorkAS || CustomAnimate.getTypeAS() == 2) {
                    postInvalidateDelayed(100);
                }
            }
        } else {
            // The selection buttons appear only in screen mode 2, after a selection drag has been
            // released, and on touch devices. The cancel button is drawn only in the same step as
            // the context button, which needs its bitmap.
            if (AlApp.getScreenMode() == 2 && paintContextMenu && AlApp.is_touch) {
                if (paintContextBitmap0 == null)
                    paintContextBitmap0 = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.context_action_selection);

                if (paintCancelBitmap == null)
                    paintCancelBitmap = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.context_action_clear);


                ProfileManager.isInverseProfile();

                if (paintContextBitmap0 != null) {
                    // The context button sits 5 dp in from the bottom-right corner at the bitmap's
                    // own size, on a white rectangle.
                    mousePoint.contextButtonRect.right = (int) (getWidth() - 5 * AlApp.main_metrics.density);
                    mousePoint.contextButtonRect.left = mousePoint.contextButtonRect.right - paintContextBitmap0.getWidth();
                    mousePoint.contextButtonRect.bottom = (int) (getHeight() - 5 * AlApp.main_metrics.density);
                    mousePoint.contextButtonRect.top = mousePoint.contextButtonRect.bottom - paintContextBitmap0.getHeight();

                    mPaint.setColor(Color.WHITE);
                    canvas.drawRect(mousePoint.contextButtonRect, mPaint);

                    canvas.drawBitmap(paintContextBitmap0, null, mousePoint.contextButtonRect, null);

                    mousePoint.cancelButtonRect.right = mousePoint.contextButtonRect.right;
                    mousePoint.cancelButtonRect.top = mousePoint.contextButtonRect.top;
                    mousePoint.cancelButtonRect.left = mousePoint.contextButtonRect.left;
                    mousePoint.cancelButtonRect.bottom = mousePoint.contextButtonRect.bottom;

                    // The cancel button has the same size and is moved up by 1.5 times the button
                    // height. For example, a 96 px button moves the cancel button up by 144 px,
                    // which leaves a 48 px gap.
                    int off = (int) (((float) (mousePoint.contextButtonRect.bottom - mousePoint.contextButtonRect.top)) * 1.5);

                    mousePoint.cancelButtonRect.bottom -= off;
                    mousePoint.cancelButtonRect.top -= off;

                    canvas.drawRect(mousePoint.cancelButtonRect, mPaint);
                    canvas.drawBitmap(paintCancelBitmap, null, mousePoint.cancelButtonRect, null);
                }
            }
        }
    }

    /**
     * Stores the current position, passing 0 to setBookPosition. setRecalc calls this after
     * main_calc reports a change.
     */
    public void onNewPosition() {
        AlApp.ourInstance.setBookPosition(0);
    }

    /**
     * Consumes every touch event by always returning true. ACTION_DOWN starts a gesture,
     * ACTION_MOVE works on it, ACTION_UP ends it and ACTION_CANCEL drops it. getAction is compared
     * unmasked, so the ACTION_POINTER_2 constants are what match the second finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x00 = (int) event.getX();
        int y00 = (int) event.getY();

        final int width = getWidth();
        final int height = getHeight();

        // With exactly two pointers, the long press is cancelled and a two-finger gesture begins
        // if the gesture is still open. With three or more, the gesture ends at once.
        final int pcount = APIWrap.getPointerCount(event);

        if (pcount == 2) {
            disableHLP();
            if (!mousePoint.gestureConsumed && mousePoint.gestureState == MULTI_NONE) {
                mousePoint.gestureState = MULTI_PRESENT;
            }
        } else if (pcount > 2) {
            disableHLP();
            mousePoint.gestureConsumed = true;
            return true;
        } else {
            mousePoint.lastX = x00;
            mousePoint.lastY = y00;
        }

        // The order of the move tests matters. Selection modes 2 and 1 take the move before any
        // consumed check, then the consumed flag, two-finger gestures and the touch lock are
        // checked, and only after that do tap detection and the one-finger axis shifts run.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
            // dragging the bounds of the current selection
            if (!mousePoint.gestureConsumed && AlApp.getScreenMode() == 2) {
                // Moves over places where getIsText finds nothing are ignored, and the selection
                // keeps its last bounds.
                if (!AlApp.main_calc.getIsText(AlApp.linkPressed, x00, y00, linkAreal)) {
                    return true;
                }

                boolean toView = false;
                // Bit 0x800 of this preference turns on select mode. In select mode the drag moves
                // only the end chosen at touch-down and never past the other end. Otherwise the
                // start only moves earlier and the stop follows the finger's word. For example,
                // with 100..150 selected, dragging over the word 80..85 gives 80..85.
                boolean isSelectMode = (PrefManager.getInt(2131624588) & 0x800) != 0;
                if (isSelectMode) {
                    if (mousePoint.selectStartSide) {
                        if (AlApp.linkPressed.word_start0 <= AlApp.fMark0.stopPos && AlApp.fMark0.startPos != AlApp.linkPressed.word_start0) {
                            toView = true;
                            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                        }
                    } else {
                        if (AlApp.linkPressed.word_end0 >= AlApp.fMark0.startPos && AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                            toView = true;
                            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                        }
                    }
                } else {
                    if (AlApp.linkPressed.word_start0 < AlApp.fMark0.startPos) {
                        AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                        toView = true;
                    }
                    if (AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                        AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                        toView = true;
                    }
                }

                if (toView) {
                    setRecalc(1, -1, 0);
                }
                return true;
            }

            // In screen mode 1, a word (res 5) is marked only when it differs from the last marked
            // word. Copying the range into word_start1 and word_end1 keeps moves over the same
            // word from redrawing.
            if (!mousePoint.gestureConsumed && AlApp.getScreenMode() == 1) {
                if (AlApp.main_calc.getIsWord(AlApp.linkPressed, x00, y00, linkAreal)
                        && AlApp.linkPressed.res == 5
                        && (AlApp.linkPressed.word_start1 != AlApp.linkPressed.word_start0
                        || AlApp.linkPressed.word_end1 != AlApp.linkPressed.word_end0)) {
                    AlApp.fMark0.startPos = AlApp.linkPressed.word_start1 = AlApp.linkPressed.word_start0;
                    AlApp.fMark0.stopPos = AlApp.linkPressed.word_end1 = AlApp.linkPressed.word_end0;
                    setRecalc(1, -1, 0);
                }
                return true;
            }

            if (mousePoint.gestureConsumed) {
                return true;
            }

            if (mousePoint.gestureState != MULTI_NONE) {

                onMyMulti(event);
                return true;
            }

            if (AlApp.lock_touch) {
                return true;
            }

            // For example, with moveValue 60, a drift of more than 30 px on either axis means the
            // touch can no longer be a tap.
            if (mousePoint.tapCandidate && (Math.abs(y00 - mousePoint.downY[0]) > moveValue / 2 || Math.abs(x00 - mousePoint.downX[0]) > moveValue / 2)) {
                mousePoint.tapCandidate = false;
            }

            // A finger still counted as a tap candidate 1200 ms after touching down is treated as
            // a long press on this move, even if the delayed long-press task did not run.
            if (mousePoint.tapCandidate && event.getEventTime() - event.getDownTime() > 1200) {
                handleTapOrLongPress(true, x00, y00, width, height);
                return true;
            }

            // The axis is chosen once. A diagonal drag goes to horizontal when X passes
            // 0.8*moveValue and Y passes moveValue. For example, with moveValue 60, a drag of dx
            // 50 and dy 70 is horizontal, and a drag of dx 40 and dy 70 is vertical.
            if (!mousePoint.horizontalMoved && !mousePoint.verticalMoved) {
                if (Math.abs(x00 - mousePoint.downX[0]) > moveValue * 0.8f && Math.abs(y00 - mousePoint.downY[0]) > moveValue) {
                    mousePoint.horizontalMoved = true;
                } else if (Math.abs(x00 - mousePoint.downX[0]) > moveValue) {
                    mousePoint.horizontalMoved = true;
                } else if (Math.abs(y00 - mousePoint.downY[0]) > moveValue) {
                    mousePoint.verticalMoved = true;
                }
            }

            if (mousePoint.verticalMoved) {
                onMyShiftY(x00, y00);
                return true;
            } else if (mousePoint.horizontalMoved) {
                onMyShiftX(x00, y00);
                return true;
            } else {
                return true;
            }
        }


        // Any release cancels the pending long press before deciding what the gesture was.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_2_UP) {
            disableHLP();

            // Releasing a selection drag shows the selection buttons on the next draw and ends the
            // gesture.
            if (!mousePoint.gestureConsumed && AlApp.getScreenMode() == 2) {
                paintContextMenu = true;
                setRecalc(1, -1, 0);
                mousePoint.gestureConsumed = true;
            } else if (!mousePoint.gestureConsumed && AlApp.getScreenMode() == 1) {
                // In screen mode 1, the release leaves that mode. Over a word (res 5) it sends
                // command 45; elsewhere it only redraws the background view.
                AlApp.setScreenMode(0);
                if (AlApp.main_calc.getIsWord(AlApp.linkPressed, x00, y00, linkAreal)) {
                    if (AlApp.linkPressed.res == 5) {
                        activity.onCustomCommand(45, 0);
                    }
                } else {
                    activity.vis_background.invalidate();
                }
                mousePoint.gestureConsumed = true;
            } else {
                if (mousePoint.gestureState != MULTI_NONE) {
                    mousePoint.gestureConsumed = true;
                }

                if (AlApp.lock_touch) {
                    mousePoint.gestureConsumed = true;
                }

                // A touch held longer than 800 ms counts as a long press on release. It resolves
                // only if the finger stayed within the tap threshold. For example, a still 900 ms
                // touch before the 1000 ms task has fired runs the long press here.
                boolean long_press = event.getEventTime() - event.getDownTime() > 800;


                if (!mousePoint.gestureConsumed && !mousePoint.verticalMoved && !mousePoint.horizontalMoved && (!long_press || mousePoint.tapCandidate)) {
                    handleTapOrLongPress(long_press, x00, y00, width, height);
                }
            }

            return true;
        }


        // A cancelled gesture cancels the pending long press and ignores any later events until
        // the next ACTION_DOWN.
        if (action == MotionEvent.ACTION_CANCEL) {
            disableHLP();
            mousePoint.gestureConsumed = true;
            return true;
        }


        // Resets all gesture state. The second-finger anchor is set to -1 until
        // ACTION_POINTER_DOWN records it. The word ranges in linkPressed are cleared so that
        // mode-1 comparisons start afresh.
        if (action == MotionEvent.ACTION_DOWN) {
            mousePoint.gestureConsumed = false;
            mousePoint.horizontalMoved = false;
            mousePoint.verticalMoved = false;
            mousePoint.tapCandidate = true;

            mousePoint.primaryAction = -1;
            mousePoint.secondaryAction = -1;

            mousePoint.downX[0] = x00;
            mousePoint.downY[0] = y00;
            mousePoint.downX[1] = -1;
            mousePoint.downY[1] = -1;

            mousePoint.gestureState = MULTI_NONE;

            AlApp.linkPressed.word_start0 = AlApp.linkPressed.word_end0 = -1;
            AlApp.linkPressed.word_start1 = AlApp.linkPressed.word_end1 = -1;

            if (AlApp.getScreenMode() == 2) {

                // In screen mode 2, a touch within 15 px of the context button opens dialog 14,
                // and the same test on the cancel button clears the selection. Both end the
                // gesture.
                if (paintContextBitmap0 != null &&
                        x00 >= mousePoint.contextButtonRect.left - 15 &&
                        x00 <= mousePoint.contextButtonRect.right + 15 &&
                        y00 >= mousePoint.contextButtonRect.top - 15 &&
                        y00 <= mousePoint.contextButtonRect.bottom + 15) {

                    mousePoint.gestureConsumed = true;
                    activity.showDialog(14);
                    return true;
                }

                if (paintCancelBitmap != null && x00 >= mousePoint.cancelButtonRect.left - 15 &&
                        x00 <= mousePoint.cancelButtonRect.right + 15 &&
                        y00 >= mousePoint.cancelButtonRect.top - 15 &&
                        y00 <= mousePoint.cancelButtonRect.bottom + 15) {
                    mousePoint.gestureConsumed = true;
                    clearSelect();
                    return true;
                }

                // If the buttons were showing, they are hidden, and toView makes sure a redraw
                // removes them even when the selection does not change.
                boolean toView = paintContextMenu;
                paintContextMenu = false;
                if (AlApp.main_calc.getIsText(AlApp.linkPressed, x00, y00, linkAreal)) {
                    boolean isSelectMode = (PrefManager.getInt(2131624588) & 0x800) != 0;
                    if (isSelectMode) {
                        // In select mode, the end nearer the touched word is the one that moves,
                        // with ties going to the start. A word wholly past the stop forces the
                        // stop end, and a word wholly before the start forces the start end. For
                        // example, with 100..200 selected and a touch on 150..155, the start
                        // distance is 50 and the stop distance 45, so the stop becomes 155.
                        mousePoint.selectStartSide = Math.abs(AlApp.fMark0.startPos - AlApp.linkPressed.word_start0) <= Math.abs(AlApp.fMark0.stopPos - AlApp.linkPressed.word_end0);

                        if (AlApp.fMark0.stopPos < AlApp.linkPressed.word_start0) {
                            mousePoint.selectStartSide = false;
                        }

                        if (AlApp.fMark0.startPos > AlApp.linkPressed.word_end0) {
                            mousePoint.selectStartSide = true;
                        }

                        if (mousePoint.selectStartSide) {
                            if (AlApp.linkPressed.word_start0 <= AlApp.fMark0.stopPos && AlApp.fMark0.startPos != AlApp.linkPressed.word_start0) {
                                toView = true;
                                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                            }
                        } else {
                            if (AlApp.linkPressed.word_end0 >= AlApp.fMark0.startPos && AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                toView = true;
                                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                            }
                        }
                    } else {
                        toView = true;
                        AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                        AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                    }
                }

                if (toView) {
                    setRecalc(1, -1, 0);
                    return true;
                }

            } else if (AlApp.getScreenMode() == 1) {
                // Marks the touched word in screen mode 1 when it differs from the range recorded
                // in word_start1 and word_end1.
                if (AlApp.main_calc.getIsWord(AlApp.linkPressed, x00, y00, linkAreal)) {
                    if (AlApp.linkPressed.res == 5) {
                        if (AlApp.linkPressed.word_start1 != AlApp.linkPressed.word_start0
                                || AlApp.linkPressed.word_end1 != AlApp.linkPressed.word_end0) {
                            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;

                            setRecalc(1, -1, 0);
                        }
                    }
                }
            } else {
                // In any other screen mode, the long-press task is armed for 1000 ms unless touch
                // is locked.
                if (!AlApp.lock_touch) {
                    handlerLP.postDelayed(task, 1000);
                }
            }

            return true;
        }


        // Records the second finger's anchor, which onMyMulti measures from. Once the gesture is
        // consumed, the anchor keeps the -1 that ACTION_DOWN set.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
            if (!mousePoint.gestureConsumed) {
                mousePoint.downX[1] = (int) APIWrap.getX(event, 1);
                mousePoint.downY[1] = (int) APIWrap.getY(event, 1);
            }
            return true;
        }

        return true;
    }

    /**
     * Resolves a tap (longPress false) or a long press at the touch-down anchor. Both kinds check
     * links first. A long press then checks images and its own tap mode; a tap checks the corner
     * button zone and its tap mode. Whatever is left goes to the 3x3 zone command. x and y are
     * used only by the selection case.
     */
    protected final void handleTapOrLongPress(boolean longPress, int x, int y, int width, int height) {
        if (longPress) {
            // Bits 18-19 of this preference choose the gesture that opens links: value 1 opens
            // them on a long press, and value 0 on a tap (see the short-tap branch).
            if (AlApp.getScreenMode() == 0 &&
                    (PrefManager.getInt(2131624588) >> 18 & 3) == 1 &&
                    AlApp.main_calc.getIsLink(AlApp.linkPressed, mousePoint.downX[0], mousePoint.downY[0], linkAreal)) {
                linkPress(AlApp.linkPressed);
                mousePoint.gestureConsumed = true;
                return;
            }
            // An image under the finger always ends a long press. Only res 4 does anything: bit
            // 0x10000 of a_large opens it directly, and otherwise dialog 2 is shown.
            if (AlApp.getScreenMode() == 0 &&
                    AlApp.main_calc.getIsImage(AlApp.linkPressed, mousePoint.downX[0], mousePoint.downY[0], linkAreal)) {
                if (AlApp.linkPressed.res == 4) {
                    if ((PrefManager.getInt(R.string.a_large) & 0x10000) != 0) {
                        activity.openImageLink();
                    } else {
                        activity.showDialog(2);
                    }
                }
                mousePoint.gestureConsumed = true;
                return;
            }

            // Long-press tap mode 1 sends command 45 for a word, and mode 2 starts a selection.
            // Any other mode, or mode 2 outside screen mode 0, falls through to the zone command.
            int tapModeLongPress = PrefManager.getTapMode(false);

            switch (tapModeLongPress) {
                case 1: {
                    if (AlApp.main_calc.getIsWord(AlApp.linkPressed, mousePoint.downX[0], mousePoint.downY[0], linkAreal)) {
                        if (AlApp.linkPressed.res == 5) {
                            activity.onCustomCommand(45, 0);
                        }
                    }
                    mousePoint.gestureConsumed = true;
                    return;
                }

                // setRecalc mode 10 in screen mode 0 sets paintContextMenu, which is then read
                // into toView and cleared. So the selection set here is always redrawn through
                // setRecalc(1).
                case 2: {
                    if (AlApp.getScreenMode() == 0) {
                        setRecalc(AlApp.getScreenMode() != 2 ? 10 : 11, -1, 0);

                        boolean toView = paintContextMenu;
                        paintContextMenu = false;

                        // Picks the selection end or whole word with the same rules as ACTION_DOWN
                        // in screen mode 2.
                        if (AlApp.main_calc.getIsText(AlApp.linkPressed, x, y, linkAreal)) {
                            boolean isSelectMode = (PrefManager.getInt(2131624588) & 0x800) != 0;
                            if (isSelectMode) {
                                mousePoint.selectStartSide = Math.abs(AlApp.fMark0.startPos - AlApp.linkPressed.word_start0) <= Math.abs(AlApp.fMark0.stopPos - AlApp.linkPressed.word_end0);

                                if (AlApp.fMark0.stopPos < AlApp.linkPressed.word_start0) {
                                    mousePoint.selectStartSide = false;
                                }

                                if (AlApp.fMark0.startPos > AlApp.linkPressed.word_end0) {
                                    mousePoint.selectStartSide = true;
                                }

                                if (mousePoint.selectStartSide) {
                                    if (AlApp.linkPressed.word_start0 <= AlApp.fMark0.stopPos && AlApp.fMark0.startPos != AlApp.linkPressed.word_start0) {
                                        toView = true;
                                        AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                    }
                                } else {
                                    if (AlApp.linkPressed.word_end0 >= AlApp.fMark0.startPos && AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                        toView = true;
                                        AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                    }
                                }
                            } else {
                                toView = true;
                                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                            }
                        }

                        if (toView) {
                            setRecalc(1, -1, 0);
                        }

                        // The gesture stays open, so the later moves and the release of the same
                        // finger are still processed.
                        mousePoint.gestureConsumed = false;
                        return;
                    }
                    break;
                }
            }
        } else {
            // Opens links on a tap when bits 18-19 of this preference are 0.
            if (AlApp.getScreenMode() == 0 &&
                    (PrefManager.getInt(2131624588) >> 18 & 3) == 0 &&
                    AlApp.main_calc.getIsLink(AlApp.linkPressed, mousePoint.downX[0], mousePoint.downY[0], linkAreal)) {
                linkPress(AlApp.linkPressed);
                mousePoint.gestureConsumed = true;
                return;
            }

            // Unless bit 0 of key_buttons_on_screen is set, a square in the top-right corner,
            // 2*button_size wide, sends command 93. The size is halved on small screens. For
            // example, button_size 48 gives a 96 px zone, or 48 px on a small screen.
            if (AlApp.getScreenMode() == 0 &&
                    (PrefManager.getInt(R.string.key_buttons_on_screen) & 1) == 0) {
                int bsize = AlApp.ourInstance.button_size;
                if (DeviceInfo.currentDevice.IsSmallScreen()) bsize >>= 1;

                int zone_size = bsize << 1;
                if (x > width - zone_size && y < zone_size) {
                    mousePoint.gestureConsumed = true;
                    activity.onCustomCommand(93, 0);
                    return;
                }
            }

            int tapMode = PrefManager.getTapMode(true);

            switch (tapMode) {
                // Tap mode 2 returns without sending a command or ending the gesture. Mode 1 sends
                // command 45 for a word.
                case 2: {
                    return;
                }

                case 1: {
                    if (AlApp.main_calc.getIsWord(AlApp.linkPressed, mousePoint.downX[0], mousePoint.downY[0], linkAreal)) {
                        if (AlApp.linkPressed.res == 5) {
                            activity.onCustomCommand(45, 0);
                        }
                    }
                    mousePoint.gestureConsumed = true;
                    return;
                }
                default: {
                    break;
                }
            }
        }

        // the screen is split into a 3x3 grid of tap zones numbered 1..9
        int area = 2;

        // For example, with a width of 900 and a height of 1500, a touch at (700, 800) gives
        // column 3 because 700 >= 600. It gives the middle row because 800 >= 500 and < 1000, so
        // the zone is 6.
        if (mousePoint.downX[0] >= width * 2 / 3) {
            area = 3;
        } else if (mousePoint.downX[0] < width * 1 / 3) {
            area = 1;
        }

        if (mousePoint.downY[0] >= height * 2 / 3) {
            area += 6;
        } else if (mousePoint.downY[0] >= height * 1 / 3) {
            area += 3;
        }

        // The zone number goes out as the command, with 4 for a long press and 3 for a tap.
        activity.onCustomCommand(area, longPress ? 4 : 3);
        mousePoint.gestureConsumed = true;
    }

    /**
     * Moves or redraws the page through main_calc and returns false only when mode 2 in screen
     * mode 3 finds the start point unchanged. onDraw uses that result to end the frame sequence.
     * Modes seen here include 1 (redraw in place), 2 and 4 (with page-turn animation), 3 and 5
     * (multiples of 0x10/0x12 shifts), 6 (jump to position) and 10 (begin selection).
     */
    public boolean setRecalc(int mode, int position, int turnType) {
        // If the stored book position differs from where main_calc starts, the request becomes a
        // mode 1 recalculation at the stored position.
        if (AlApp.main_book.book_position != AlApp.main_calc.getStartPoint()) {
            Log.d("replace " + mode + " " + position, AlApp.main_book.book_position + "");
            mode = 1;
            position = AlApp.main_book.book_position;
        }

        // Any mode other than 1 ends a selection state. Screen modes 3 and 4 keep their mode. Mode
        // 3 still clears the marker, and mode 4 keeps it.
        if (AlApp.getScreenMode() != 0 && mode != 1) {
            if (AlApp.getScreenMode() != 3 && AlApp.getScreenMode() != 4) {
                int selMode = ProfileManager.useBackgroundType0();
                // The low byte of useBackgroundType0 chooses whether the background view is
                // redrawn: 0, 4 and 5 skip it, 3 skips it when the high byte is 1, and every other
                // value redraws. runOnUiThread runs that redraw on the UI thread whatever thread
                // calls.
                switch (selMode & 0xff) {
                    default: {
                        AlApp.main_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.vis_background.invalidate();
                            }
                        });
                    }

                    case 0:
                    case 4:
                    case 5: {
                        break;
                    }

                    case 3: {
                        if ((selMode & 0xff00) == 256) {
                            break;
                        }

                        AlApp.main_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.vis_background.invalidate();
                            }
                        });
                    }
                }

                if (AlApp.getScreenMode() != 4) {
                    AlApp.setScreenMode(0);
                }
            }

            if (AlApp.getScreenMode() != 4) {
                AlMarker.clear(AlApp.fMark0);
            }
        }

        // Requests the selection buttons for a selection begun in screen mode 0. This is set
        // before main_calc runs.
        if (AlApp.getScreenMode() == 0 && mode == 10) {
            paintContextMenu = true;
        }

        boolean result = true;
        int oldStartPoint = AlApp.main_calc.getStartPoint();
        // When main_calc.setRecalc returns true, or for mode 8, the position is stored through
        // onNewPosition, but only once main_activity exists.
        if (AlApp.main_calc.setRecalc(this, mode, position) || mode == 8) {
            if (AlApp.main_activity != null) {
                onNewPosition();
            }
        }

        switch (mode) {
            case 2: {
                if (AlApp.getScreenMode() == 3) {
                    if (oldStartPoint != AlApp.main_calc.getStartPoint()) {
                        // The frame delay spreads key_multiturn_middle (low 24 bits) over twice
                        // the page height. For example, 20000 / (2 * 800) gives 12 ms, and any
                        // result above 100 is capped at 100.
                        timeCadr = (long) ((PrefManager.getInt(R.string.key_multiturn_middle) & 0xffffff) / (AlApp.main_calc.getH() * 2.0f));
                        if (timeCadr > 100) timeCadr = 100;

                        CustomAnimate.start_as(AlApp.main_calc.getW(), AlApp.main_calc.getH());
                    } else {
                        // If the start point did not move, there is nothing left to scroll. Screen
                        // mode 3 ends, the page bitmap is redrawn, and false is returned.
                        AlApp.setScreenMode(0);
                        AlApp.main_calc.DrawNeedBitmap();
                        result = false;
                    }
                    break;
                }
                // falls through to the page turn animation
            }
            // A page-turn animation starts only on device type 0, without the white theme, and
            // only when the start point actually moved.
            case 4: {
                if (AlApp.isDevice0() == 0
                        && !PrefManager.isNeedWhiteTheme()
                        && oldStartPoint != AlApp.main_calc.getStartPoint()) {
                    int anim = PrefManager.getAnimator() & 0xf;
                    int typeAS = 0x0;

                    // In the low nibble of the animator preference, 0 means no animation. Value 2
                    // with turnType 0 picks 0x1000000 for mode 2 and 0x2000000 for other modes.
                    // Every other case, including 2 with a nonzero turnType, uses turnType, so 1
                    // with turnType 0 gives no animation.
                    switch (anim) {
                        case 0: {
                            typeAS = 0;
                            break;
                        }
                        case 2: {
                            if (turnType == 0) {
                                if (mode == 2)
                                    typeAS = 0x1000000;
                                else
                                    typeAS = 0x2000000;
                                break;
                            }
                        }
                        default: {
                            typeAS = turnType;
                            break;
                        }
                    }

                    if (typeAS != 0) {
                        timeCadr = 10;
                        int top = 0;
                        // The animation starts below the header when the header is visible.
                        if (AlApp.main_activity != null && AlApp.main_activity.vis_headerL.getVisibility() == View.VISIBLE) {
                            top = AlApp.main_activity.vis_headerL.getHeight();
                        }

                        // Value 0x80 in the high nibble replaces the animation type with the
                        // direction-based one, whatever the low nibble chose.
                        anim = PrefManager.getAnimator() & 0xf0;
                        if (0x80 == anim) {
                            if (mode == 2)
                                typeAS = 0x1000000;
                            else
                                typeAS = 0x2000000;
                        }

                        CustomAnimate.start(moveValue, AlApp.main_calc.getW(), AlApp.main_calc.getH(), typeAS, top, activity.glsfv);
                    }
                }
                break;
            }
        }


        // Device types 4 and 6: past the threshold in screen mode 0, requestEpdMode(1) is called
        // through reflection on View, and then the normal invalidate below runs.
        if (AlApp.isDevice0() == 4 || AlApp.isDevice0() == 6) {
            eINKCounter++;

            int value = 0;
            if (AlApp.getScreenMode() == 0 && eINKCounter > PrefManager.getEINKMax()) {
                value = 1;
                eINKCounter = 0;
            }
            try {
                if (epdMethod == null) {
                    epdMethod = View.class.getMethod("requestEpdMode", new Class[]{int.class});
                }

                if (epdMethod != null && value != 0) {
                    epdMethod.invoke(this, new Object[]{value});
                }
            } catch (Exception e) {
                Log.e("texet update", "error");
            }

        } else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
            // Device types 3 and 8 use the device SDK's EpdController. With REGAL supported and
            // the snow preference on, a REGAL refresh runs only in screen mode 0 when getUseRegal
            // is not positive, the fontStyleDialogShown flag is off and at least 1000 ms have
            // passed. Otherwise the path falls back to invalidate. Either way it returns here.
            eINKCounter++;
            if (EpdController.supportRegal() && PrefManager.getEINKSnow()) {
                String re;
                if (AlApp.getUseRegal() <= 0 && !OnyxMenuNew.fontStyleDialogShown && System.currentTimeMillis() - lastRegalUseTime >= 1000 && AlApp.getScreenMode() == 0) {
                    EpdController.enableRegal();
                    EpdController.invalidate(this, UpdateMode.REGAL);
                    eINKCounter = 0;
                    lastRegalUseTime = System.currentTimeMillis();
                    re = "on";
                } else {
                    invalidate();
                    re = "dialog or timeout present";
                }

                Log.e("regal", re);

                return result;
            }

            Log.e("regal", "off");


            // Without REGAL, passing the threshold in screen mode 0 does a full GC refresh and
            // returns. Otherwise the normal invalidate follows.
            if (AlApp.getScreenMode() == 0 && eINKCounter > PrefManager.getEINKMax()) {
                EpdController.invalidate(this, UpdateMode.GC);
                eINKCounter = 0;
                return result;
            }
        }

        // Ends through the overridden invalidate, which also updates lastCommandTime and applies
        // the per-device refresh rules for types 1 and 5.
        invalidate();

        return result;
    }

    /**
     * Only device type 0 shows the value overlay. This starts its PAINT_TUNEVALUE_TIME window and
     * requests a first redraw unless a running animation of a type other than 2 will redraw
     * anyway.
     */
    public void setPaintTuneValue(int profile) {
        if (AlApp.isDevice0() == 0) {
            paintTuneValueStart = System.currentTimeMillis();
            paintTuneValue = true;
            paintTuneMode = profile;

            if (!CustomAnimate.isWorkAS || CustomAnimate.getTypeAS() == 2) {
                postInvalidateDelayed(100);
            }
        }
    }
}
