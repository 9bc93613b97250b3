/*
 * Maps genre tag strings to bit-flag genre values and turns those values back into display text.
 * getSympleGanre normalises a tag and looks it up in listGenres, which the static block fills once
 * at class load, and falls back to LGR_OTHER. getAllGanre joins the names of every named flag set
 * in a value, while getGanreName returns only the first in a fixed priority order; both read text
 * from AlApp.main_resource by resource id. A new genre therefore needs a constant, table entries
 * and a branch in each name method to be found and shown.
 */
package com.obrovex.formats;

import com.obrovex.alr.AlApp;

import java.util.HashMap;

public class AlGenre {



   /**
    * Each genre constant is a distinct single bit, so one int can carry several genres joined with
    * OR, and the name methods test them with AND.
    */
   public final static int LGR_SF		  	        =     2;
   public final static int LGR_DETECTIVE 		    =     4;
   public final static int LGR_PROSE			    =     8;

   public final static int LGR_LOVE			        =    16;
   public final static int LGR_ADVENTURE	        =    32;
   public final static int LGR_CHILDREN	            =    64;
   public final static int LGR_POETRY	            =   128;
   public final static int LGR_ANTIQUE	            =   256;
   public final static int LGR_SCIENCE	            =   512;
   public final static int LGR_COMPUTERS	        =  1024;
   public final static int LGR_REFERENCE	        =  2048;
   public final static int LGR_NONFICTION	 	    =  4096;
   public final static int LGR_RELIGION	            =  8192;
   public final static int LGR_HUMOR	            = 16384;
   public final static int LGR_HOME		         = 32768;
   public final static int LGR_HISTORY            = 0x20000;

   /**
    * Numerically below LGR_HISTORY, yet both name methods test this flag before LGR_HISTORY, so
    * order of output follows the code, not the bit values.
    */
   public final static int LGR_MISTIC             = 0x10000;

   /**
    * Returned by getSympleGanre for unknown tags; neither name method has a branch for it, so on
    * its own it gets the fallback text.
    */
   public final static int LGR_OTHER		      = 0x40000;

	/**
	 * Keys are lowercase and free of whitespace, the form getSympleGanre builds, so a key with
	 * uppercase letters or spaces could never be matched. The map is public and mutable, so
	 * entries put here after class load also change lookups.
	 */
	public static HashMap<String, Integer> listGenres = new HashMap<String, Integer>();
	/**
	 * One builder reused by every getSympleGanre call; it is cleared at the start of each call, so
	 * its contents only hold until the next call.
	 */
	private static StringBuilder sb = new StringBuilder();
	
	/**
	 * Normalises the tag and returns its flag set, or LGR_OTHER when the table has no entry. For
	 * example " SF_Detective " becomes "sf_detective" and yields LGR_DETECTIVE | LGR_SF, which is
	 * 4 | 2 = 6.
	 */
	public final static int getSympleGanre(String str) {
		sb.setLength(0);
		int l = str.length();
		for (int i = 0; i < l; i++) {
			// Drops every char at or below 0x20 anywhere in the string, not just at the ends, so
			// "Sci Phys" turns into "sciphys", which has no entry and gives LGR_OTHER.
			if (str.charAt(i) > 0x20) sb.append(Character.toLowerCase(str.charAt(i)));
		}
		Integer res = listGenres.get(sb.toString());
		// A missing key comes back as null from the map and is turned into LGR_OTHER here.
		return (res == null) ? LGR_OTHER : res.intValue();
	}

   /**
    * Builds a comma-separated list of the names of all named flags set in ganre, in the fixed
    * order of the checks below. For example LGR_DETECTIVE | LGR_HUMOR, which is 4 + 16384 = 16388,
    * gives the detective text, then ", ", then the humor text.
    */
   public static String getAllGanre(int ganre)
   {
	    // This local builder shadows the static one, so this method leaves getSympleGanre's buffer
	    // alone.
	    StringBuilder sb = new StringBuilder();
	    sb.setLength(0);
	    // Zero gets its own resource text, 2131624184, which differs from the fallback used when
	    // bits are set but none is named.
	    if (ganre == 0) {
	    	return sb.append(AlApp.main_resource.getString(2131624184)).toString();
	    }

	    // Each block adds the separator only when a name is already in the builder, so the list
	    // never starts with a comma.
	    if ((ganre & LGR_SF) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624193));
	    }

	    if ((ganre & LGR_DETECTIVE) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624178));
	    }
	    
	    if ((ganre & LGR_PROSE) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624189));
	    }
	    
	    if ((ganre & LGR_LOVE) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624182));
	    }
	    
	    if ((ganre & LGR_ADVENTURE) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624174));
	    }
	    
	    if ((ganre & LGR_CHILDREN) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624176));
	    }
	    
	    if ((ganre & LGR_POETRY) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624188));
	    }
	    
	    if ((ganre & LGR_ANTIQUE) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624175));
	    }
	    
	    if ((ganre & LGR_SCIENCE) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624192));
	    }
	    
	    if ((ganre & LGR_COMPUTERS) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624177));
	    }
	    
	    if ((ganre & LGR_REFERENCE) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624190));
	    }
	    
	    if ((ganre & LGR_NONFICTION) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624186));
	    }
	    
	    if ((ganre & LGR_RELIGION) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624191));
	    }
	    
	    if ((ganre & LGR_HUMOR) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624181));
	    }
	    
	    if ((ganre & LGR_HOME) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624180));
	    }

	    // Checked before LGR_HISTORY even though its bit is lower, so for a mystic and historical
	    // value the mystic name comes first.
	    if ((ganre & LGR_MISTIC) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624183));
	    }
	    
	    if ((ganre & LGR_HISTORY) != 0) {
	    	if (sb.length() > 0) sb.append(", ");
	    	sb.append(AlApp.main_resource.getString(2131624179));
	    }

	    // Reached with an empty builder when only unnamed bits are set, such as LGR_OTHER alone
	    // (0x40000), which then gets resource 2131624187 instead of an empty string.
	    if ((sb.length() == 0) && (ganre != 0))
	       return AlApp.main_resource.getString(2131624187);
	    else
	       return sb.toString();
   }

	/**
	 * Returns the text for only the first set flag in this priority order, so a value of 6
	 * (detective and SF) gives the SF name because LGR_SF is tested first.
	 */
	public static String getGanreName(int ganre)
	{
	    if ((ganre & LGR_SF) != 0) {
		    return AlApp.main_resource.getString(2131624193);
		}

	    if ((ganre & LGR_DETECTIVE) != 0) {
		    return AlApp.main_resource.getString(2131624178);
	    }
	    
	    if ((ganre & LGR_PROSE) != 0) {
		    return AlApp.main_resource.getString(2131624189);
	    }
	    
	    if ((ganre & LGR_LOVE) != 0) {
		    return AlApp.main_resource.getString(2131624182);
	    }
	    
	    if ((ganre & LGR_ADVENTURE) != 0) {
		    return AlApp.main_resource.getString(2131624174);
	    }
	    
	    if ((ganre & LGR_CHILDREN) != 0) {
		    return AlApp.main_resource.getString(2131624176);
	    }
	    
	    if ((ganre & LGR_POETRY) != 0) {
		    return AlApp.main_resource.getString(2131624188);
	    }
	    
	    if ((ganre & LGR_ANTIQUE) != 0) {
		    return AlApp.main_resource.getString(2131624175);
	    }
	    
	    if ((ganre & LGR_SCIENCE) != 0) {
		    return AlApp.main_resource.getString(2131624192);
	    }
	    
	    if ((ganre & LGR_COMPUTERS) != 0) {
		    return AlApp.main_resource.getString(2131624177);
	    }
	    
	    if ((ganre & LGR_REFERENCE) != 0) {
		    return AlApp.main_resource.getString(2131624190);
	    }
	    
	    if ((ganre & LGR_NONFICTION) != 0) {
		    return AlApp.main_resource.getString(2131624186);
	    }
	    
	    if ((ganre & LGR_RELIGION) != 0) {
		    return AlApp.main_resource.getString(2131624191);
	    }
	    
	    if ((ganre & LGR_HUMOR) != 0) {
		    return AlApp.main_resource.getString(2131624181);
	    }
	    
	    if ((ganre & LGR_HOME) != 0) {
		    return AlApp.main_resource.getString(2131624180);
	    }

	    if ((ganre & LGR_MISTIC) != 0) {
		    return AlApp.main_resource.getString(2131624183);
	    }
	    
	    if ((ganre & LGR_HISTORY) != 0) {
		    return AlApp.main_resource.getString(2131624179);
	    }
	    
	    // Every value with none of the named bits, including 0 and LGR_OTHER, ends up here, unlike
	    // getAllGanre, which gives 0 its own text.
	    return AlApp.main_resource.getString(2131624187);
	}
	
	static {
		
		// Runs once when the class loads, before any lookup. Tags that cover more than one genre
		// store the OR of their flags, so getAllGanre lists each part while getGanreName picks the
		// highest-priority one.
		listGenres.put("sf_history", LGR_SF | LGR_HISTORY);
		
		listGenres.put("sf_action", LGR_SF);
		listGenres.put("sf_epic", LGR_SF);
		listGenres.put("sf_heroic", LGR_SF);
		listGenres.put("sf_detective", LGR_DETECTIVE | LGR_SF);
		listGenres.put("sf_cyberpunk", LGR_SF);
		listGenres.put("sf_space", LGR_SF);
		listGenres.put("sf_social", LGR_SF);
		listGenres.put("sf_horror", LGR_MISTIC | LGR_SF);
		listGenres.put("sf_humor", LGR_HUMOR | LGR_SF);
		listGenres.put("sf_fantasy", LGR_SF);
		listGenres.put("sf", LGR_SF);
		listGenres.put("romance_fantasy", LGR_SF);
		listGenres.put("romance_sf", LGR_SF);
		
		listGenres.put("det_classic", LGR_DETECTIVE | LGR_PROSE);
		listGenres.put("det_police", LGR_DETECTIVE);
		listGenres.put("det_action", LGR_DETECTIVE);
		listGenres.put("det_irony", LGR_DETECTIVE | LGR_HUMOR);
		listGenres.put("det_history", LGR_DETECTIVE | LGR_HISTORY);
		listGenres.put("det_espionage", LGR_DETECTIVE);
		listGenres.put("det_crime", LGR_DETECTIVE);
		listGenres.put("det_political", LGR_DETECTIVE);
		listGenres.put("det_maniac", LGR_DETECTIVE);
		listGenres.put("det_hard", LGR_DETECTIVE);
		listGenres.put("thriller", LGR_DETECTIVE);
		listGenres.put("detective", LGR_DETECTIVE);
		listGenres.put("thriller_mystery", LGR_MISTIC | LGR_DETECTIVE);
		
		listGenres.put("prose_classic", LGR_PROSE);
		listGenres.put("prose_history", LGR_PROSE | LGR_HISTORY);
		listGenres.put("prose_contemporary", LGR_PROSE);
		listGenres.put("prose_counter", LGR_PROSE);
		listGenres.put("prose_rus_classic", LGR_PROSE);
		listGenres.put("prose_su_classics", LGR_PROSE);
		
		listGenres.put("love_contemporary", LGR_LOVE);
		listGenres.put("love_history", LGR_LOVE | LGR_HISTORY);
		listGenres.put("love_detective", LGR_LOVE | LGR_DETECTIVE);
		listGenres.put("love_short", LGR_LOVE);
		listGenres.put("love_erotica", LGR_LOVE);
		
		listGenres.put("adv_western", LGR_ADVENTURE);
		listGenres.put("adv_history", LGR_ADVENTURE | LGR_HISTORY);
		listGenres.put("adv_indian", LGR_ADVENTURE);
		listGenres.put("adv_maritime", LGR_ADVENTURE);
		listGenres.put("adv_geo", LGR_ADVENTURE);
		listGenres.put("adv_animal", LGR_ADVENTURE);
		listGenres.put("adventure", LGR_ADVENTURE);
		
		listGenres.put("child_tale", LGR_CHILDREN);
		listGenres.put("child_verse", LGR_CHILDREN | LGR_POETRY);
		listGenres.put("child_prose", LGR_CHILDREN | LGR_PROSE);
		listGenres.put("child_sf", LGR_CHILDREN | LGR_SF);
		listGenres.put("child_det", LGR_CHILDREN | LGR_DETECTIVE);
		listGenres.put("child_adv", LGR_CHILDREN | LGR_ADVENTURE);
		listGenres.put("child_education", LGR_CHILDREN | LGR_SCIENCE);
		listGenres.put("children", LGR_CHILDREN);
		
		listGenres.put("poetry", LGR_POETRY);
		listGenres.put("dramaturgy", LGR_POETRY);
		
		listGenres.put("antique_ant", LGR_ANTIQUE);
		listGenres.put("antique_european", LGR_ANTIQUE);
		listGenres.put("antique_russian", LGR_ANTIQUE);
		listGenres.put("antique_east", LGR_ANTIQUE);
		listGenres.put("antique_myths", LGR_ANTIQUE);
		listGenres.put("antique", LGR_ANTIQUE);
		
		listGenres.put("sci_history", LGR_SCIENCE | LGR_HISTORY);
		listGenres.put("sci_psychology", LGR_SCIENCE);
		listGenres.put("sci_culture", LGR_SCIENCE);
		listGenres.put("sci_religion", LGR_SCIENCE);
		listGenres.put("sci_philosophy", LGR_SCIENCE);
		listGenres.put("sci_politics", LGR_SCIENCE);
		listGenres.put("sci_business", LGR_SCIENCE);
		listGenres.put("sci_juris", LGR_SCIENCE);
		listGenres.put("sci_linguistic", LGR_SCIENCE);
		listGenres.put("sci_medicine", LGR_SCIENCE);
		listGenres.put("sci_phys", LGR_SCIENCE);
		listGenres.put("sci_math", LGR_SCIENCE);
		listGenres.put("sci_chem", LGR_SCIENCE);
		listGenres.put("sci_biology", LGR_SCIENCE);
		listGenres.put("sci_tech", LGR_SCIENCE);
		listGenres.put("science", LGR_SCIENCE);
		
		listGenres.put("comp_www", LGR_COMPUTERS);
		listGenres.put("comp_programming", LGR_COMPUTERS);
		listGenres.put("comp_hard", LGR_COMPUTERS);
		listGenres.put("comp_soft", LGR_COMPUTERS);
		listGenres.put("comp_db", LGR_COMPUTERS);
		listGenres.put("comp_osnet", LGR_COMPUTERS);
		listGenres.put("computers", LGR_COMPUTERS);
		
		listGenres.put("ref_encyc", LGR_REFERENCE);
		listGenres.put("ref_dict", LGR_REFERENCE);
		listGenres.put("ref_ref", LGR_REFERENCE);
		listGenres.put("ref_guide", LGR_REFERENCE);
		listGenres.put("reference", LGR_REFERENCE);
		
		listGenres.put("nonf_biography", LGR_NONFICTION | LGR_HISTORY);
		listGenres.put("nonf_publicism", LGR_NONFICTION);
		listGenres.put("nonf_criticism", LGR_NONFICTION);
		listGenres.put("design", LGR_NONFICTION);
		listGenres.put("nonfiction", LGR_NONFICTION);
		
		listGenres.put("religion_rel", LGR_RELIGION);
		listGenres.put("religion_esoterics", LGR_RELIGION | LGR_MISTIC);
		listGenres.put("religion_self", LGR_RELIGION);
		listGenres.put("religion", LGR_RELIGION);
		
		listGenres.put("humor_anecdote", LGR_HUMOR);
		listGenres.put("humor_prose", LGR_HUMOR);
		listGenres.put("humor_verse", LGR_HUMOR | LGR_POETRY);
		listGenres.put("humor", LGR_HUMOR);
		
		listGenres.put("home_cooking", LGR_HOME);
		listGenres.put("home_pets", LGR_HOME);
		listGenres.put("home_crafts", LGR_HOME);
		listGenres.put("home_entertain", LGR_HOME);
		listGenres.put("home_health", LGR_HOME);
		listGenres.put("home_garden", LGR_HOME);
		listGenres.put("home_diy", LGR_HOME);
		listGenres.put("home_sport", LGR_HOME);
		listGenres.put("home_sex", LGR_HOME);
		listGenres.put("home", LGR_HOME);
		
		listGenres.put("history_russia", LGR_HISTORY);
		// Three flags combined: 2 + 32 + 0x20000 gives 131106, and getAllGanre lists SF, adventure
		// and history for it in that order.
		listGenres.put("sf_history_avant", LGR_SF | LGR_ADVENTURE | LGR_HISTORY);
		
		
        listGenres.put("literature_adv", LGR_ADVENTURE);
        listGenres.put("literature_history", LGR_HISTORY);
        listGenres.put("adv_history_avant", LGR_HISTORY | LGR_ADVENTURE | LGR_SF);
        listGenres.put("love", LGR_LOVE);
        listGenres.put("prose", LGR_PROSE);
        listGenres.put("literature_rus_classsic", LGR_PROSE);
	}
}
