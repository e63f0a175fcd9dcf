/*
 * Stores per-user settings in java.util.prefs under the node 1stbp/<nodename>, keeping one cached
 * instance per node name. Values are split into child nodes by kind: strings go under string,
 * sizes and positions under gui/<key> as Width/Height or X/Y ints, and existing directory paths
 * under directory. Getters return null, an empty string or a caller-supplied default when a value
 * is absent, and sync pushes pending changes to the backing store.
 */
package com.zalrorel.viperclients.common.util;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Persistent user prefs.
 * <p>
 * Use <code>UserPrefs.getInstance("AppName")</code> to guarantee that the root node is <code>/1stbp/AppName</code>.
 * <p>
 * On Windows the data is stored in the registry at HKEY_CURRENT_USER\Software\JavaSoft\Prefs\1stbp. The store is synced whenever we call
 * <code>UserPrefs#sync()</code>
 *
 */
public class UserPrefs {
    /**
     * Guarded by its own lock in getInstance. Because it is keyed by node name, repeated calls for
     * the same name return the same instance.
     */
    private static final Map<String, UserPrefs> INSTANCES = new HashMap<String, UserPrefs>();

    private final Preferences prefs;
    public static final String MESSAGE_NODE = "Message";
    public static final String DOWNLOAD_MANAGER_NODE = "DownloadManager";


    private UserPrefs(String nodename) {
        prefs = Preferences.userRoot().node("1stbp").node(nodename);
    }

    /**
     * Thread-safe singleton accessor
     *
     * @param nodename node name. Can be <code>""</code>
     * @return instance
     */
    public static UserPrefs getInstance(String nodename) {
        UserPrefs result;

        synchronized (INSTANCES) {
            result = INSTANCES.get(nodename);
            if (result == null) {
                result = new UserPrefs(nodename);

                INSTANCES.put(nodename, result);
            }
        }

        return result;
    }

    public void putString(String key, String val) {
        // Preferences.put rejects null, so a null value is skipped and the stored value stays
        // unchanged.
        if (val == null) return;

        prefs.node("string").put(key, val);
    }

    public String getString(String key) {
        // A missing key reads as the empty string, never null.
        return prefs.node("string").get(key, "");
    }

    public void putDimension(Dimension dim, String key) {
        final Preferences mprefs = prefs.node("gui").node(key);

        mprefs.putInt("Width", dim.width);
        mprefs.putInt("Height", dim.height);
    }

    public Dimension getDimension(String key, Dimension dim) {
        final Dimension notnull = getDimension(key);

        return (notnull != null) ? notnull : dim;
    }

    public Dimension getDimension(String key) {
        final Preferences mprefs = prefs.node("gui").node(key);

        // -1 doubles as the absent marker, so a stored width or height of -1 also reads back as no
        // dimension.
        int width = mprefs.getInt("Width", -1);
        if (width == -1) {
            return null;
        }
        int height = mprefs.getInt("Height", -1);
        if (height == -1) {
            return null;
        }

        return new Dimension(width, height);
    }

    public void putPoint(Point p, String key) {
        final Preferences mprefs = prefs.node("gui").node(key);

        mprefs.putInt("X", p.x);
        mprefs.putInt("Y", p.y);
    }

    public Point getPoint(String key) {
        final Preferences mprefs = prefs.node("gui").node(key);

        // Same -1 marker as for dimensions: a position saved with x or y of -1 reads back as null,
        // so getPoint(key, default) then yields the default.
        int x = mprefs.getInt("X", -1);
        if (x == -1) {
            return null;
        }
        int y = mprefs.getInt("Y", -1);
        if (y == -1) {
            return null;
        }

        return new Point(x, y);
    }

    public Point getPoint(String key, Point dim) {
        final Point notnull = getPoint(key);

        return (notnull != null) ? notnull : dim;
    }

    // directories, stored only if they exist
    public void putDirectory(File dir, String key) {
        String path;

        // Paths that don't exist or name a plain file are skipped, leaving any earlier entry in
        // place.
        if (dir.exists()  && dir.isDirectory())
            path = dir.toString();
        else
            return;

        prefs.node("directory").put(key, path);
    }

    public File getDirectory(String key) {
        final String dir = prefs.node("directory").get(key, "");

        if(dir.equals(""))
            return null;
        
        File file = new File(dir);
        // A stored directory that has since vanished or become a file reads as null.
        if(! (file.exists()  && file.isDirectory()))
            file = null;

        return file;
    }

    /**
     * Sync values with the backing store
     */
    public void sync() throws BackingStoreException {
        prefs.sync();
    }
        
}
