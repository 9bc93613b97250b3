package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;
import java.io.InputStream;

/**
 * Draws runs of page items onto a Canvas, sizes inline images against the free picture area, and
 * maps touch points back to text positions. The static noimage bitmap must be set before any
 * drawing or sizing runs.
 */
public class calcVisual {
	private static Bitmap noimage;
	protected char[] text;
	protected char[] chars;
	private AlFormats format;
	protected long[] styles;
	private AlFontParameters fontParam = new AlFontParameters();
	private AlImageParameters imageParam = new AlImageParameters();
	private Paint textPaint = new Paint();
	private Paint linePaint = new Paint();
	private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int width = -1;
	private int height = -1;
	private int free_picture_height0 = 1;
	private int free_picture_width0 = 1;
	private boolean picture_need_tune = true;
	private float picture_need_tuneK = 1.0F;
	private int[] interFI0 = new int[11];
	private boolean is_need_gc = false;
	private final char[] drawArr = new char[384];
	private final Rect rImageDst = new Rect();

	private float drawPartItem(final int firstI, final int lastI, final long fontFlags, final Canvas canvas, float maxW,
			int topy, OneItem item, OnePage page) {
		int fontoffset = 0;
		if (ProfileManager.classicFirstLetter & ((fontFlags & 0x800000000L) != 0))
			fontoffset = topy + (fontParam.base_ascent - (fontParam.height - fontParam.def_line_down)) - interFI0[10];
		else
			fontoffset = topy;

		if ((fontFlags & 0x800L) != 0) {
            is_need_gc = true;
			for (int i = firstI; i <= lastI; i++) {
				
				int img_pos = item.pos[i];				
				long style = item.style[i];
				float width = item.width[i];

				// number of halvings applied to the stored image
				int img_size_mul = (int)((style & 0x1f000000000L) >> 36);
				    
			    final int left = (int) maxW;
			    int top;
			    boolean canDrawed = false;
			    Bitmap img = null;
			    
			    if ((style & 0x800000L) == 0x800000L) {
				    	String imgName = format.getImageNameByPos(img_pos);

				    	AlImage aii = null;
				    	if (imgName != null) 
				    		aii = format.getImageByName(imgName);
				    		
				    	if (aii != null) {
				    		if (aii != null ) {
				    			img = getStoredImage(imgName, img_size_mul, aii);
			    			
				    			if (img != null) {
				    				canDrawed = true;

				    				int oheight = aii.height;
				    				int owidth = aii.width;

				    				// Mirrors the halvings chosen in getImageSize. For example,
				    				// 800x600 with img_size_mul 2 becomes 200x150.
				    				for (int j=0; j < img_size_mul; j++) {
				    					oheight >>= 1;
				    					owidth >>= 1;
				    				}				    				

				    				// fit the image to the width reserved for it
				    				float scale = width / (float)owidth;
				    				// Near-unit ratios in 0.999..1.01 keep the integer size, so
				    				// layout rounding does not resample. For example, reserved
				    				// width 300 against owidth 200 gives scale 1.5, and the height
				    				// is scaled by 1.5 too.
				    				if (!(scale <= 1.01f) || !(scale >= 0.999f)) {
				    					owidth = (int) (owidth * scale);
				    					oheight = (int) (oheight * scale);
				    				}
				    				
									// The image's bottom edge sits on the baseline and the image
									// extends upward.
									top = fontoffset - oheight;

									rImageDst.left = left;
									rImageDst.top = top;
									rImageDst.right = left + owidth;
									rImageDst.bottom = fontoffset;
									
									// Types 1 and 2 are the JPEG and BMP codes set by
									// getImageSize. Every other type gets a white backing unless
									// transparent images are enabled.
									switch (aii.iType & 0xff) {
									case 1:
									case 2:
										break;
									default:
										if (!ProfileManager.isTransparentImage()) {
											linePaint.setColor(0xFFFFFFFF);									
											canvas.drawRect(rImageDst, linePaint);
										}
									}
									
								    canvas.drawBitmap(img, null, rImageDst, imagePaint);
								    
								    if ((style & 0x80000L) != 0) {
										linePaint.setColor(ProfileManager.getColor(10, false));
										canvas.drawRect(rImageDst, linePaint);
								    }
				    			}
			    			}
				    		
				    		if (!canDrawed) {
				    			imageParam.real_height = noimage.getHeight();
				    			imageParam.real_width = noimage.getWidth();
				    			top = fontoffset - imageParam.real_height;
			    				canDrawed = true;
					    		canvas.drawBitmap(noimage, left, top, textPaint);
   		    				}
			    			
			    		}
			    	} 			    	
				    
			    // Also reached when the item has no found-image bit or no image by that name. The
			    // placeholder takes the same baseline placement.
			    if (!canDrawed) {
			    	imageParam.real_height = noimage.getHeight();
	    			imageParam.real_width = noimage.getWidth();
	    			top = fontoffset - imageParam.real_height;
	    			canvas.drawBitmap(noimage, left, top, textPaint);
			    }
			    
				if ((item.style[i] & 4L) != 0) {
					linePaint.setColor(ProfileManager.getColor(3, false));
					canvas.drawLine(maxW, fontoffset + 2, maxW + item.width[i] + 1, fontoffset + 2, linePaint);					
				}

				maxW += item.width[i];			
				
	    		if (AlApp.getScreenMode() == 2) {
	    			if (item.pos[firstI] == AlApp.fMark0.startPos) 
	    				page.selectStart = ((int)(maxW - item.width[i]) | (fontoffset << 16));
	    			if (item.pos[lastI] == AlApp.fMark0.stopPos) 
	    				page.selectEnd = ((int)(maxW) | (fontoffset << 16));
	    		} 				

			}			
			
		} else {
			// len is the run length minus one. The non-per-char path copies len + 1 chars into the
			// 384-char drawArr, so a run may span at most 384 items.
			int i, len = lastI - firstI;
			
			// marked or found text gets a highlighted background
			if ((fontFlags & (0x80000L | 0x1000L)) != 0) {
				switch ((int) (fontFlags & (0x80000L | 0x1000L)) ) {
				case 0x80000:
					linePaint.setColor(ProfileManager.getColor(10, false));
					break;
				case 0x1000:
					linePaint.setColor(ProfileManager.getColor(9, false));
					break;
				// When both marks overlap, the two colours' RGB values are XORed and given alpha
				// 0x60 (96/255), so the overlap stays distinguishable from either mark alone.
				case 0x80000 | 0x1000:
					int cc = (ProfileManager.getColor(10, false) ^ ProfileManager.getColor(9, false)) & 0x00FFFFFF;
					cc |= 0x60000000;
					linePaint.setColor(cc);
					break;
				}
					
				// Widths are summed first, because the background rect must be drawn before the
				// glyphs and needs the run's right edge.
				float maxWtmp = maxW;

				for (i = firstI; i <= lastI; i++) {
					maxWtmp += item.width[i];
					
			    	if ((AlApp.getScreenMode() == 2) &&
				    	(item.pos[i] == AlApp.fMark0.stopPos))  page.selectEnd = ((int)(maxWtmp) | (fontoffset << 16));
				}
				
				if (AlApp.getScreenMode() == 2) {
					if (item.pos[firstI] == AlApp.fMark0.startPos) 
						page.selectStart = (int)(maxW) | (fontoffset << 16);
				} 				
								
				canvas.drawRect(maxW, topy - item.base_line_up, maxWtmp, fontoffset + item.base_line_down, linePaint);
				
				linePaint.setColor(ProfileManager.getColor(0, false));
				canvas.drawLine(maxW, fontoffset - item.base_line_up, maxWtmp, fontoffset - item.base_line_up, linePaint);
				canvas.drawLine(maxW, fontoffset + item.base_line_down, maxWtmp, fontoffset + item.base_line_down, linePaint);
			}
			
			// The baseline shift comes after the highlight, which uses the unshifted baseline, and
			// before the underline, so the underline follows the shifted text.
			if ((fontFlags & 0x10L) != 0) {
				fontoffset += fontParam.base_line_down / 2;
			} else if ((fontFlags & 8L) != 0) {
				fontoffset -= fontParam.base_line_up / 2;
			}
			
			if ((fontFlags & 0x24L) != 0) {
				float x = maxW;
				for (i = firstI; i <= lastI; i++) {
					x += item.width[i];
				}
				
				linePaint.setColor(textPaint.getColor());
				canvas.drawLine(maxW, fontoffset + 2, x + 1, fontoffset + 2, linePaint);					
			}

			// outline width
			final int oi = (int) ((fontFlags & 0xc000000000000L) >> 50);
			// Per-char drawing places each glyph at its stored layout width rather than at the
			// paint's own advance.
			if ((fontFlags & 0x100L) != 0) {
				for (i = firstI; i <= lastI; i++) {
					drawArr[0] = item.text[i];
					
					if (oi != 0x00) {
						
						int ccolor = textPaint.getColor();

				        // Outlined text draws a stroke pass in the current colour, then a fill
				        // pass in colour 1 over it. The stroke width is oi * 3 * density, for
				        // example 2 * 3 * 1.5 = 9 px. The paint ends in FILL style with its
				        // original colour.
				        textPaint.setStyle(Paint.Style.STROKE);
				        textPaint.setStrokeJoin(Paint.Join.ROUND);
				        textPaint.setStrokeMiter(10);
				        textPaint.setStrokeWidth(oi * 3 * AlApp.main_metrics.density);
				        
						// Strike-through is turned off for the stroke pass only, so the line is
						// not outlined as well.
						if ((fontFlags & 0x40L) != 0) {
							textPaint.setStrikeThruText(false);
							canvas.drawText(drawArr, 0, 1, maxW, fontoffset, textPaint);
							textPaint.setStrikeThruText(true);
						} else
							canvas.drawText(drawArr, 0, 1, maxW, fontoffset, textPaint);
				        
				        textPaint.setStyle(Paint.Style.FILL);
				        textPaint.setColor(ProfileManager.getColor(1, true));
						canvas.drawText(drawArr, 0, 1, maxW, fontoffset, textPaint);
				        
						textPaint.setColor(ccolor);
						
					} else {
						canvas.drawText(drawArr, 0, 1, maxW, fontoffset, textPaint);
					}
					maxW += item.width[i];
				}
				
			} else {
				System.arraycopy(item.text, firstI, drawArr, 0, len + 1);

				if (oi != 0x00) {
							
					int ccolor = textPaint.getColor();

			        textPaint.setStyle(Paint.Style.STROKE);
			        textPaint.setStrokeJoin(Paint.Join.ROUND);
			        textPaint.setStrokeMiter(10);
			        textPaint.setStrokeWidth(oi * 3 * AlApp.main_metrics.density);
			        
					if ((fontFlags & 0x40L) != 0) {
						textPaint.setStrikeThruText(false);
						canvas.drawText(drawArr, 0, len + 1, maxW, fontoffset, textPaint);
						textPaint.setStrikeThruText(true);
					} else
						canvas.drawText(drawArr, 0, len + 1, maxW, fontoffset, textPaint);
			        
			        textPaint.setStyle(Paint.Style.FILL);
			        textPaint.setColor(ProfileManager.getColor(1, true));
					canvas.drawText(drawArr, 0, len + 1, maxW, fontoffset, textPaint);
			        
					textPaint.setColor(ccolor);
					
				} else {
					canvas.drawText(drawArr, 0, len + 1, maxW, fontoffset, textPaint);
				}

				for (i = firstI; i <= lastI; i++) {
					maxW += item.width[i];
				}
				
			}
		}
		
		// Rounds to the nearest pixel, for example 12.6 becomes 13.
		return (int) (maxW + 0.5f);	
	}
	
	/**
	 * Picks a layout start near pos0. The paragraph start is used when it lies within 128 chars.
	 * Otherwise the backward search returns the first space or 0x8000-styled char that is less
	 * than 64 chars before pos0 (or at or past it). The forward search returns the first such char
	 * from pos0 on. Zero chars are skipped. If nothing is found before the end of the text, pos0
	 * is returned.
	 */
	private int getCorrectStartPoint(int pos0, boolean backward) {
		int ii = format.getNumParagraphByPoint(pos0);
		int ii1 = format.getStartPragarphByNum(ii);
		
		if (ii1 + 128 >= pos0) return ii1;

		if (!backward) 
			ii1 = pos0;
		
		int omax = format.getSize();
		if (backward) {				
			while (ii1 < omax) {
				ii = format.getTextBuffer_Text(ii1);
				// Arrays are re-fetched after every getTextBuffer_Text call, because it loads the
				// buffer that holds ii1. Its result is the end index within that buffer.
				text = format.getTextArray(0);
				styles = format.getStyleArray(0);
								
				// offset inside the current text buffer
				int i = ii1 & 0x3fff;
				// Buffers are 16384 chars long. For example, 20000 & 0x3fff = 3616.
				for (; i < ii; ii1++, i++) {
					if (text[i] == 0)
						continue;

					if ((styles[i] & 0x8000L) != 0) 
						if (pos0 - ii1 < 64) return ii1;

					if ((text[i] == ' ') && (pos0 - ii1 < 64)) return ii1;								
				}
			}
		} else {
			while (ii1 < omax) {
				ii = format.getTextBuffer_Text(ii1);
				text = format.getTextArray(0);
				styles = format.getStyleArray(0);
								
				int i = ii1 & 0x3fff;
				for (; i < ii; ii1++, i++) {
					if (text[i] == 0)
						continue;

					if ((styles[i] & 0x8000L) != 0) return ii1;

					if (text[i] == ' ') return ii1;								
				}
			}
		}
		return pos0;
	}

	/**
	 * Sizes the image at words.pos[i] and stores the halving count in style bits 36..40, setting
	 * 0x800000 when the image is usable. Without that bit, imageParam takes the noimage size.
	 * Depth 1 limits the height to an eighth of the free height.
	 */
	private void getImageSize(OneWord words, int i, int depth) {
		int pos0 = words.pos[i];
		int pheight0 = free_picture_height0;
		int pwidth0 = free_picture_width0;
		
		if (depth == 1) pheight0 >>= 3;
		
	    int oo = 0;

	    int img_pos = pos0;
	    // Clears the halving count and found bit left by any earlier layout pass.
	    words.style[i] &= ~0x1f000800000L;
	    AlImage aii = null;
	    
	    String imgName = format.getImageNameByPos(img_pos);
	    		
	    if (imgName != null)
	    	aii = format.getImageByName(imgName);
	    		
	    if (aii != null)
	    {
	    	// Types with high byte 0xff00 are treated as having no image.
	    	if ((aii.iType & 0xff00) == 0xff00) aii = null;
	    }
	    
	    if ((aii != null)) {
	    	
	    	// needScan is cleared before decoding, so a failed scan is not retried. Later calls
	    	// rely on aii.width, and -1 means the size is unknown.
	    	if (aii.needScan) {
	    		aii.needScan = false;
		    	InputStream ddd = null;
		    	boolean isStreamReady = false;
				
		    	if (!(isStreamReady = aii.isReadyStream())) {
		    		switch (aii.iType & 0xff00) {
					case 0x100: 	ddd = new MIMEInputStream(format, 
																			aii.positionS, 
																			aii.positionE);						
																	break;
												
					case 0x200: 	ddd = new MEMOInputStream(format, 
																			aii.positionS, 
																			aii.positionE);						
																	break;
												
					case 0x400: 	ddd = new HEXInputStream(format, 
																			aii.positionS,  
																			aii.positionE);
																	break;
					
					case 0x800:
											ddd = AlApp.main_resource.openRawResource(R.raw.pml_base64);						
					default:	
			    		break;
		    		}

		    		isStreamReady = aii.isAcceptedStream(false) && aii.fillStream(ddd) && aii.isReadyStream();
		    	}
		    	 
		    	if (ddd != null || isStreamReady) {
		    		
		    		try {
		    			BitmapFactory.Options options = new BitmapFactory.Options();
		    			// Only the bounds and MIME type are read; no pixels are allocated.
		    			options.inJustDecodeBounds = true;
		    			
		    			if (isStreamReady)
		    				BitmapFactory.decodeByteArray(aii.image_data, 0, aii.image_data.length, options);
		    			else if ((aii.iType & 0xff00) != 0x200)
		    				BitmapFactory.decodeStream(ddd, null, options);
		    			else 
		    				BitmapFactory.decodeByteArray(((MEMOInputStream)ddd).mem, 0, ((MEMOInputStream)ddd).memsz, options);
		    				
			    		if ((options.outMimeType != null) && (options.outHeight != -1) && (options.outWidth != -1))
			    		{
			    			
			    			imageParam.real_height = aii.height = options.outHeight;
			    			imageParam.real_width = aii.width = options.outWidth;
			    			words.style[i] |= 0x800000L;
			    			
	    					// The low byte becomes the decoded format: JPEG 1, BMP 2, PNG 3, GIF
	    					// 4. Any other type stays 0.
	    					aii.iType &= ~0xff;

			    			if (options.outMimeType.equalsIgnoreCase("image/jpeg"))
			    				aii.iType |= 1; 						
			    			else 
			    				if (options.outMimeType.equalsIgnoreCase("image/bmp"))
		    						aii.iType |= 2; 						
		    					else 
		    						if (options.outMimeType.equalsIgnoreCase("image/gif"))
		    							aii.iType |= 4; 						
		    						else 
		    							if (options.outMimeType.equalsIgnoreCase("image/png"))
		    								aii.iType |= 3; 												    				 
			    		}
		    		} catch (Exception e) {
		    			// On failure the found bit stays clear, so the placeholder is used.
		    			Log.e("read image error", Integer.toString(aii.positionS));
		    		}
		    	 }		    	 
	    	} else
			    	if (aii.width != -1) {
		    			imageParam.real_height = aii.height;
			    		imageParam.real_width = aii.width;
			    		words.style[i] |= 0x800000L;				    				    			
	    	}
	    }	
	    
	    if ((words.style[i] & 0x800000L) != 0) {
	    	imageParam.height = imageParam.real_height;
	    	imageParam.width = imageParam.real_width;

	    	// halve the image until it fits the free area
	    	while ((imageParam.height > pheight0) || (imageParam.width > pwidth0)) {
				imageParam.height >>= 1;
				imageParam.width >>= 1;
				oo++;
			}
	    	
			// Undoes one halving, then scales exactly to fit. For example, with 1600x1200 and a
			// 500x700 area, halving gives 400x300 with oo 2. Undoing one gives 800x600 with oo 1,
			// and k2 = min(700/600, 500/800) = 0.625 gives 500x375.
			if (picture_need_tune && (((words.style[i] & 0x200000000000L) != 0) || (oo != 0))) {
				if (oo > 0) {
					oo--;
					imageParam.height <<= 1;
					imageParam.width <<= 1;
				}
				
				float k2 = Math.min((float)pheight0 / (float)imageParam.height, (float)pwidth0 / (float)imageParam.width);
				imageParam.height = (int) (imageParam.height * k2);
				imageParam.width = (int) (imageParam.width * k2);					
			} else {							
				// A fixed enlargement applies only if the result still fits. Each doubling
				// threshold it passes removes one halving, so the stored bitmap keeps enough
				// resolution.
				if (picture_need_tuneK != 1.00f) {
					if ((imageParam.height * picture_need_tuneK) <= pheight0 && (imageParam.width * picture_need_tuneK) <= pwidth0) {
						imageParam.height *= picture_need_tuneK;
						imageParam.width *= picture_need_tuneK;
						
	 					if (oo > 0 ) oo--;
						if (oo > 0 && picture_need_tuneK > 2.00f) oo--;
						if (oo > 0 && picture_need_tuneK > 4.00f) oo--;
					} else if (picture_need_tune) {
						float k2 = Math.min((float)pheight0 / (float)imageParam.height, (float)pwidth0 / (float)imageParam.width);
						if (k2 > 1.1f) {			
							imageParam.height *= k2;
							imageParam.width *= k2;
									
	 						if (oo > 0) oo--;
							if (oo > 0 && k2 > 2.00f) oo--;
							if (oo > 0 && k2 > 4.00f) oo--;								
						}						
					}
				}
			}
		    
			// The halving field holds 5 bits (0..31). Beyond that, the image is treated as
			// missing.
			if (oo > 31) words.style[i] &= ~0x800000L;
			else {						
				words.style[i] |= (long)oo << 36;
			}
			
	    } 
	    
 	    if ((words.style[i] & 0x800000L) == 0) {
	    	imageParam.height = noimage.getHeight();
	    	imageParam.width = noimage.getWidth();
	    }							
	}
	
	/**
	 * Hit-tests (x, y) against a column, with oo px of tolerance on every side. Pass nn 0 checks
	 * body lines and pass 1 checks footnotes, which start at the bottom of the text area. m
	 * selects the target: 0 links (style 4), 1 images (0x800), 2 the word via getWordByPos, 3 word
	 * bounds for selection.
	 */
	private boolean getLinkFromColumn(AlLinkPressed ll, final int oleft, final int otop,
			final OnePage pageItem, final int x, final int y, final int oo, final int m) {
		int dtop = otop + pageItem.topMarg;
		
		boolean isFirst = true;
		int nn;
		float dleft;
		for (nn = 0; nn < 2; nn++) {
			
			for (int n = 0; n < pageItem.countItems; n++) {

				final OneItem item = pageItem.items.get(n);

					if ((nn == 0) ^ (item.isNote))
					{
						//footnotes
						if (nn == 1 && isFirst)	{
							dtop += pageItem.pageHeight - pageItem.textHeight - pageItem.topMarg;
							isFirst = false;
						}
						
						dleft = oleft + item.isLeft + item.isRed;
						dtop += item.height + item.base_line_up;
						
						for (int i = 0; i < item.count; i++) {
							switch (m) {
							case 0:
								if ((item.style[i] & 4L) != 0) {
									if ((x >= dleft - oo && x <= dleft + item.width[i] + oo) && (y >= dtop - item.base_line_up - oo && y <= dtop + item.base_line_down + oo)) {
									
										// Items with a negative pos have no source position. The
										// hit moves to the previous char, or two ahead if that one
										// is negative too.
										if (item.pos[i] < 0 && i > 0) {
											i--;
											if (item.pos[i] < 0 && i + 2 < item.count)
												i = i + 2;
										}
	
										ll.pos = item.pos[i];
										ll.res = 1;

										ll.lnk = format.getLinkNameByPos(item.pos[i]);
										if (ll.lnk != null)
											AlLinkPressed.getTypeLink(format, ll);
										
										return true;
									}
								}
								break;
							case 1:
								if ((item.style[i] & 0x800L) != 0) {
									if ((x >= dleft - oo && x <= dleft + item.width[i] + oo) && (y >= dtop - item.base_line_up - oo && y <= dtop + item.base_line_down + oo)) {
	
										ll.pos = item.pos[i];
										ll.res = 1;
										
										String imgName = format.getImageNameByPos(ll.pos);
										if (imgName != null)
											saveImage2File0(format, imgName, null, ll);
										
										return true;
									}
								}
								break;
							case 2:
								if (item.isNote || (item.pos[i] < 0)) break;

								if ((x >= dleft - oo && x <= (dleft + item.width[i] + oo)) && (y >= dtop - item.base_line_up - oo && y <= dtop + item.base_line_down + oo)) {
									ll.pos = item.pos[i];
									ll.res = 1;
									String zzz = format.getWordByPos(ll);
									if (zzz != null && zzz.length() > 0) {																				
										ll.res = 5;
										ll.lnk = zzz;
										
										return true;
									} else
										return false;
								}
								break;
							case 3:

								if (item.isNote || (item.pos[i] < 0)) break;
								if (item.text[i] == 0x00A0) break;

								if ((x >= dleft - oo && x <= (dleft + item.width[i] + oo)) && (y >= dtop - item.base_line_up - oo && y <= dtop + item.base_line_down + oo)) {
									ll.pos = item.pos[i];
									ll.res = 6;
									ll.word_start0 = ll.word_end0 = item.pos[i];

									// extend the selection to the whole word around the touched char
									if (!AlSymbols.isChineze(item.text[i])) {
										for (int j = i - 1; j >= 0; j--) {
											if (item.text[j] == 0x20 || item.text[j] == 0x00A0 || item.pos[j] < 0 ||
													AlSymbols.isChineze(item.text[j])) break;											
											if (ll.word_start0 > item.pos[j]) ll.word_start0 = item.pos[j];
											if (ll.word_end0 < item.pos[j]) ll.word_end0 = item.pos[j];
										}
										for (int j = i + 1; j < item.count; j++) {
											if (item.text[j] == 0x20 || item.text[j] == 0x00A0 || item.pos[j] < 0 ||
													AlSymbols.isChineze(item.text[j])) break;																						
											if (ll.word_start0 > item.pos[j]) ll.word_start0 = item.pos[j];
											if (ll.word_end0 < item.pos[j]) ll.word_end0 = item.pos[j];
										}
									}
									
									return true;
								}
								break;
							}
	
							dleft += item.width[i];
						}
	
						dtop += item.base_line_down + item.interline;
					}

		    }
			
		}
		return false;
	}

	
}
