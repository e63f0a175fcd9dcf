package com.zalrorel.message.converters.pcl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import com.zalrorel.message.NamedValues;

/**
 * Maintains a cache of fonts for the PCL converter, keyed by font family name.
 */
public class FontCache {
    /**
     * Each value starts as whatever registerFonts stored. The first findFont for that name
     * replaces a LinkedList value with a TreeMap from weight class to (italic flag to list of
     * fonts).
     */
    private static HashMap fonts = new HashMap();

    public static boolean containsFont(String name) {
        return fonts.containsKey(name);
    }

    /**
     * Registering a name that is already present replaces its entry, including one already loaded
     * by findFont.
     */
    public static void registerFonts(Collection<NamedValues> newFonts) {
        Iterator i = newFonts.iterator();
        while (i.hasNext()) {
            NamedValues font = (NamedValues) i.next();
            fonts.put(font.getName(), font.getValues());
        }
    }

    // Maps PCL stroke weight levels (-7 to 7) to TrueType weight classes
    private static HashMap weightByLevel = new HashMap();
    static {
        // Several levels share one weight class (-7 to -5 all give 100), so a request for any of
        // them is met by the same fonts.
        weightByLevel.put(new Integer(-7), new Integer(100));
        weightByLevel.put(new Integer(-6), new Integer(100));
        weightByLevel.put(new Integer(-5), new Integer(100));
        weightByLevel.put(new Integer(-4), new Integer(200));
        weightByLevel.put(new Integer(-3), new Integer(300));
        weightByLevel.put(new Integer(-2), new Integer(300));
        weightByLevel.put(new Integer(-1), new Integer(400));
        weightByLevel.put(new Integer(0), new Integer(400));
        weightByLevel.put(new Integer(1), new Integer(600));
        weightByLevel.put(new Integer(2), new Integer(600));
        weightByLevel.put(new Integer(3), new Integer(700));
        weightByLevel.put(new Integer(4), new Integer(800));
        weightByLevel.put(new Integer(5), new Integer(900));
        weightByLevel.put(new Integer(6), new Integer(900));
        weightByLevel.put(new Integer(7), new Integer(900));
    }

    /**
     * Looks up a cached font family and picks the font closest to the requested weight.
     * <p>
     * The first time a family is requested, its font files are loaded and grouped by weight class
     * and italic flag.  If the exact weight level is not available, heavier levels are tried first
     * for non-negative weights and then lighter ones; for negative weights lighter levels are tried
     * first and then heavier ones.  If the requested italic style is not available, the other style
     * is used.
     *
     * @param fontNames the cache key of the font family
     * @param italic whether an italic font is wanted
     * @param weight the weight level, from -7 to 7
     *
     * @return the requested font, or null if no matching font was found
     */
    static EmbeddedFont findFont(String fontNames, boolean italic, int weight) {
        // An unknown family returns null before any file is opened.
        if (!fonts.containsKey(fontNames)) return null;
        Serializable o = (Serializable) fonts.get(fontNames);
        TreeMap fontsByWeight;
        if (o instanceof LinkedList) {
            // Hydrate the fonts
            fontsByWeight = new TreeMap();
            LinkedList fontsToLoad = (LinkedList) o;
            Iterator fti = fontsToLoad.iterator();
            while (fti.hasNext()) {
                // Each list element's toString() is used as a font file path. A load failure
                // propagates before the put below, so the entry stays a list and the next call
                // tries again.
                EmbeddedFont newFont = new EmbeddedFont(fti.next().toString());
                TrueTypeMetrics fontInfo = newFont.getInfo();
                HashMap italics;
                Integer wgt = new Integer(fontInfo.getWeightClass());
                if (!fontsByWeight.containsKey(wgt))
                {
                    italics = new HashMap();
                    fontsByWeight.put(wgt, italics);
                }
                else
                    italics = (HashMap) fontsByWeight.get(wgt);

                ArrayList sameWeightSameItalic;
                Boolean ital = new Boolean(fontInfo.isItalic());
                if (!italics.containsKey(ital))
                {
                    sameWeightSameItalic = new ArrayList();
                    italics.put(ital, sameWeightSameItalic);
                }
                else
                    sameWeightSameItalic = (ArrayList) italics.get(ital);

                // Files keep their list order within a bucket, and the lookup below always takes
                // the first one.
                sameWeightSameItalic.add(newFont);
            }

            // The loaded map replaces the path list, so later calls skip loading.
            fonts.put(fontNames, fontsByWeight);
        }
        else {
            // Work on a copy of the cached map; the loaded fonts are shared, they do not serialize
            fontsByWeight = new TreeMap((TreeMap) o);
        }

        Integer desiredWeight = new Integer(weight);
        int baseWeight = desiredWeight.intValue();
        int targetWeight = baseWeight;
        // weight must be in -7..7. Outside that range weightByLevel gives null, and
        // TreeMap.containsKey(null) throws NullPointerException. Example: weight 1 (class 600)
        // with only 700 and 900 loaded tries level 2 (600, missing), then level 3 (700, found).
        if (!fontsByWeight.containsKey(weightByLevel.get(desiredWeight))) {
            if (baseWeight >= 0) {
                targetWeight = baseWeight + 1;
                while (targetWeight <= 7 && !fontsByWeight.containsKey(weightByLevel.get(new Integer(targetWeight))))
                    targetWeight++;
                if (targetWeight > 7) {
                    targetWeight = baseWeight - 1;
                    while (targetWeight >= -7 && !fontsByWeight.containsKey(weightByLevel.get(new Integer(targetWeight))))
                        targetWeight--;
                    // Reached when no level in the table has fonts; the nearest loaded weight class
                    // is then used, and null only if the registered list was empty.
                    if (targetWeight < -7)
                        return nearestFont(fontsByWeight, weightByLevel.get(desiredWeight), italic);
                }
            }
            else {
                targetWeight = baseWeight - 1;
                while (targetWeight >= -7 && !fontsByWeight.containsKey(weightByLevel.get(new Integer(targetWeight))))
                    targetWeight--;
                if (targetWeight < -7) {
                    targetWeight = baseWeight + 1;
                    while (targetWeight <= 7 && !fontsByWeight.containsKey(weightByLevel.get(new Integer(targetWeight))))
                        targetWeight++;
                    if (targetWeight > 7)
                        return nearestFont(fontsByWeight, weightByLevel.get(desiredWeight), italic);
                }
            }
        }
        HashMap italics = (HashMap) fontsByWeight.get(weightByLevel.get(new Integer(targetWeight)));
        // A weight bucket is only created when a font is added, so it always holds at least one
        // italic flag and the fallback always exists.
        if (!italics.containsKey(new Boolean(italic)))
            italic = !italic;

        return (EmbeddedFont) ((ArrayList) italics.get(new Boolean(italic))).get(0);
    }

    private static EmbeddedFont nearestFont(TreeMap fontsByWeight, Object wanted, boolean italic) {
        Integer w = (Integer) wanted;
        Integer lower = (Integer) fontsByWeight.floorKey(w);
        Integer higher = (Integer) fontsByWeight.ceilingKey(w);
        Integer key = (lower == null || (higher != null
                && higher.intValue() - w.intValue() <= w.intValue() - lower.intValue())) ? higher : lower;
        if (key == null)
            return null;
        HashMap italics = (HashMap) fontsByWeight.get(key);
        if (!italics.containsKey(new Boolean(italic)))
            italic = !italic;
        return (EmbeddedFont) ((ArrayList) italics.get(new Boolean(italic))).get(0);
    }
}
