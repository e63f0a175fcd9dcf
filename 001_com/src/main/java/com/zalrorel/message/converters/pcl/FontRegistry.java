/*
 * Keeps a registry of font families, shared by all callers through static maps, and picks a font
 * file for a family, slant and weight index. registerFonts stores each named list of file paths,
 * and isKnownFont only checks that a family is present. On the first lookup of a family, findFont
 * loads every path as a FontFile, files it under its snapped weight and italic flag, and replaces
 * the cached list with that index. Later lookups search the index outward from the requested
 * weight and fall back to the other slant when needed.
 */
package com.zalrorel.message.converters.pcl;

import com.zalrorel.message.NamedRecipientList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

public class FontRegistry {

	private static HashMap<String, Serializable> fontCache = new HashMap<String, Serializable>();
	/**
	 * Weight classes by PCL weight index from -7 to 7. Several indexes share a class, so -1 and 0
	 * both give 400, and 500 is absent.
	 */
	private static HashMap<Integer, Integer> weightByIndex = new HashMap<>();
	static {
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_MINUS7), new Integer(100)); // Thin
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_MINUS6), new Integer(100)); // Thin
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_MINUS5), new Integer(100)); // Thin
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_MINUS4), new Integer(200)); // ExtraLight
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_MINUS3), new Integer(300)); // Light
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_MINUS2), new Integer(300)); // Light
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_MINUS1), new Integer(400)); // Regular
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_ZERO), new Integer(400)); // Regular
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_1), new Integer(600)); // Semibold
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_2), new Integer(600)); // Demibold
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_3), new Integer(700)); // Bold
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_4), new Integer(800)); // ExtraBold
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_5), new Integer(900)); // Black
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_6), new Integer(900)); // Black
				weightByIndex.put(new Integer(FontState.WEIGHT_INDEX_7), new Integer(900)); // Black	
	}
	
	public static boolean isKnownFont(String typefaceName) {
		return fontCache.containsKey(typefaceName);
	}
	
	/**
	 * A name that is already present is overwritten. This also drops any index findFont built for
	 * it, so its files are loaded again on the next lookup.
	 */
	public static void registerFonts( Collection<NamedRecipientList> fonts ) {
		for (NamedRecipientList font : fonts) {
			fontCache.put(font.getName(), font.getValues());
		}
	}
	
	static FontFile findFont(String family, boolean italic, int weightIndex) throws Exception {
		
		if (!fontCache.containsKey(family))
			return null;
		
		@SuppressWarnings("unchecked")
		TreeMap<Integer, HashMap<Boolean, ArrayList<FontFile>>> aux = null;
		
		Serializable v = fontCache.get(family);
		
						
		// A LinkedList value means the family has not been indexed yet. Each element's toString is
		// taken as a font file path.
		if (v instanceof LinkedList){
			aux = new TreeMap<Integer, HashMap<Boolean, ArrayList<FontFile>>>();
				
				Iterator<?> i = ((LinkedList<?>) v).iterator();
				
				while (i.hasNext()) {
					String path = i.next().toString();
					
					FontFile font = new FontFile(path);
					TrueTypeFontReader ttfr = font.getMetrics();
					// Snapping to a table value makes the index keys match the values findFont
					// later looks up through weightByIndex.
					Integer weight = nearestTableWeight(ttfr.getWeight());
					
					HashMap<Boolean, ArrayList<FontFile>> obliquity = null;
					
					if (!aux.containsKey(weight)) {
						obliquity = new HashMap<Boolean, ArrayList<FontFile>>();
						aux.put(weight, obliquity);
					} else {
						obliquity = aux.get(weight);
					}
					
					Boolean itlc = new Boolean(ttfr.isItalic());
					
					ArrayList<FontFile> source = null;
					
					if (!obliquity.containsKey(itlc)) {
						source = new ArrayList<FontFile>();
						obliquity.put(itlc, source);
					} else
						source = obliquity.get(itlc);
					
					// Files with the same weight and slant are kept in path order, and only the
					// first one is ever returned.
					source.add(font);                              
				}
			
			fontCache.put(family, aux);
		} else {
			// Work on a copy of the cached map; the loaded fonts are shared, they do not serialize
			aux = new TreeMap<Integer, HashMap<Boolean, ArrayList<FontFile>>>((TreeMap<Integer, HashMap<Boolean, ArrayList<FontFile>>>) v);
		}
		
		// Finding appropriate weight
		Integer key = new Integer(weightIndex);
		int aux2 = weightIndex;
		// aux2 ends as the index whose weight is used, and it stays the requested one when that
		// weight exists. Example with indexed weights 400 and 700: index 5 (900) finds nothing at
		// 6 or 7, so the search turns down; 4 (800) misses and 3 (700) hits. Index -3 (300) finds
		// nothing down to -7, so the search turns up; -2 (300) misses and -1 (400) hits.
		if (!aux.containsKey(weightByIndex.get(key))) {
			if (weightIndex >= 0) { // Seek above first, if nowhere there seek below.
									// If not found below, then there's no such font - return null
				for (aux2 = weightIndex + 1; 
				     aux2 <= FontState.WEIGHT_INDEX_7 && !aux.containsKey(weightByIndex.get(new Integer(aux2))); 
				     aux2++);
				
				if (aux2 > FontState.WEIGHT_INDEX_7) {
					for (aux2 = weightIndex - 1; 
					     aux2 >= FontState.WEIGHT_INDEX_MINUS7 && !aux.containsKey(weightByIndex.get(new Integer(aux2))); 
				    	 aux2--);
					// Both directions fail only when the family had no files, since every indexed
					// weight is a table value.
					if (aux2 < FontState.WEIGHT_INDEX_MINUS7)
						return null;
				} 
			} else { // Seek below first, if nowhere there seek above.
					 // If not found above, then there's no such font - return null
				for (aux2 = weightIndex - 1; 
				     aux2 >= FontState.WEIGHT_INDEX_MINUS7 && !aux.containsKey(weightByIndex.get(new Integer(aux2))); 
				     aux2--);
				
				if (aux2 < FontState.WEIGHT_INDEX_MINUS7) {
					for (aux2 = weightIndex + 1; 
					     aux2 <= FontState.WEIGHT_INDEX_7 && !aux.containsKey(weightByIndex.get(new Integer(aux2))); 
				    	 aux2++);

					if (aux2 > FontState.WEIGHT_INDEX_7)
						return null;
				} 
			}
		}
		
		HashMap<Boolean, ArrayList<FontFile>> obliquity = aux.get(weightByIndex.get(new Integer(aux2)));
		
		// Each weight entry holds at least one slant list, so swapping the flag always finds one.
		if (!obliquity.containsKey(italic)) {
			italic = !italic;
		}
		
		return obliquity.get(italic).get(0);
	}

	/**
	 * Returns the nearest table weight, with ties going to the lighter one. 450 gives 400, and
	 * 500, which lies 100 from both 400 and 600, also gives 400.
	 */
	private static Integer nearestTableWeight(int weight) {
		Integer best = null;
		for (Integer w : weightByIndex.values()) {
			int d = Math.abs(w.intValue() - weight);
			if (best == null || d < Math.abs(best.intValue() - weight)
					|| (d == Math.abs(best.intValue() - weight) && w.intValue() < best.intValue()))
				best = w;
		}
		return best;
	}

}
