/*
 * Shows an archive panel in its own window, restoring the window's size and position from user
 * preferences when built and saving them when it closes. Closing the window, or calling
 * saveAndExit, saves the panel's column widths, closes the given socket and ends the JVM. Showing
 * the window loads the column widths first. showMessage passes an archive store to the panel to
 * load its entries.
 */
package com.zalrorel.message.client;

import com.zalrorel.message.ArchiveStore;
import com.zalrorel.message.DlgArchive;
import com.zalrorel.message.WindowHost;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Socket;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

public class ArchiveFrame extends JFrame implements WindowHost {
    private final DlgArchive archive;
    private final Socket socket;
    Preferences prefs;
    
    public ArchiveFrame(String title, Socket socket) {
        super(title);
        this.socket = socket;
        archive = new DlgArchive(this);
        getContentPane().add(archive);
        // The menu bar comes from the panel, so its menu actions are defined by the panel and not
        // by this frame.
        setJMenuBar(archive.createMenuBar());
        
        addWindowListener(new WindowAdapter() {
            /* (non-Javadoc)
             * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
             */
            @Override
            public void windowClosing(WindowEvent winEvt) {
                // A window-manager close never just hides the frame; it saves state and ends the
                // process.
                saveAndExit();
            }
        });

        // Grab the location and size from the preferences if possible.
        prefs = Preferences.userRoot();
        prefs = prefs.node("1stbp").node("Message");

        // With no stored values the frame opens at 1015 x 760.
        setSize(new Dimension(
                prefs.getInt("DlgArchiveWidth", 1015), 
                prefs.getInt("DlgArchiveHeight", 760)));
        doLayout();
        
        // Center the dialog.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension d = this.getSize();
        // The clamped size is used only to work out the centered default position. For example, a
        // 1280 x 720 screen clamps the height 760 to 720, giving a default Y of 0 and a default X
        // of (1280 - 1015) / 2 = 132.
        if (d.height > screenSize.height)
            d.height = screenSize.height;
        if (d.width > screenSize.width)
            d.width = screenSize.width;
        // A stored X or Y takes precedence over the centered default.
        this.setLocation(
            prefs.getInt("DlgArchiveX", (screenSize.width - d.width)/2),
            prefs.getInt("DlgArchiveY", (screenSize.height - d.height)/2));        
    }
    
    public void showMessage(ArchiveStore as) {
        archive.loadEntries(as);
    }
        
    /* (non-Javadoc)
     * @see com.zalrorel.message.WindowHost#getWindow()
     */
    public Window getWindow() {
        return this;
    }

    /* (non-Javadoc)
     * @see java.awt.Component#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean b) {
        if (b)
            archive.loadColumnWidths();
        super.setVisible(b);
    }
    
    public void saveAndExit() {
        archive.saveColumnWidthsAndClose();
        
        Point p = getLocation();
        prefs.putInt("DlgArchiveWidth", (int)getSize().getWidth());
        prefs.putInt("DlgArchiveHeight", (int)getSize().getHeight());
        prefs.putInt("DlgArchiveX", p.x);
        prefs.putInt("DlgArchiveY", p.y);
        // Failures are ignored here, so a failed sync never blocks the exit.
        try { prefs.sync(); } catch (Exception e) {}
        
        try { socket.close(); } catch (Exception e) {}
        // Reached in every case, so nothing after this call runs.
        System.exit(0);
    }
}
