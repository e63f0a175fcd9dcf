/*
 * Shows a modal, undecorated progress bar with no set end while a Job runs on a SwingWorker
 * background thread, then hands the job's result back to the caller. run starts the worker first
 * and then makes the dialog visible. The worker waits on a latch that the windowOpened listener
 * releases, so the job only starts once the dialog is on screen. Messages the job reports are
 * published to the event dispatch thread and shown on the bar. The worker's done method disposes
 * the dialog, which ends the modal setVisible call so that run can collect the result.
 */
package com.a.c.b;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import com.app.log.Log;

public class ProgressDialog extends JDialog {
    private final JProgressBar bar = new JProgressBar();
    /**
     * Released once by windowOpened and awaited by the background job, so the job cannot finish
     * and dispose the dialog before it has been shown, which would leave the modal dialog open
     * with nothing to close it.
     */
    private final CountDownLatch openedLatch = new CountDownLatch(1);

    public ProgressDialog(Window parent) {
        super(parent);
        initComponents();
    }

    private void setMessage(String message) {
        final int msgWidth = new JLabel(message).getPreferredSize().width;
        Dimension dim = getSize();
        // The dialog only grows, to the label's preferred text width plus a 20-pixel margin, and
        // is then recentred; e.g. a 300-pixel message on a 200-pixel-wide dialog gives width 320,
        // while a shorter message keeps the current size.
        if (dim.width < msgWidth + 20) {
            setSize(msgWidth + 20, dim.height);
            setLocationRelativeTo(getParent());
        }
        bar.setString(message);
    }

    private void initComponents() {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                openedLatch.countDown();
            }
        });

        setModal(true);
        setUndecorated(true);
        setResizable(false);
        // Closing by the user is disabled, so the dialog only goes away when the worker's done
        // method disposes it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        bar.setIndeterminate(true);
        bar.setStringPainted(true);
        add(bar);

        pack();
        setLocationRelativeTo(getParent());
    }

    public <T> T run(final Job<T> job) throws Exception {
        final SwingWorker<T, String> worker = new SwingWorker<T, String>() {

            @Override
            protected T doInBackground() throws PrinterException, InterruptedException {
                openedLatch.await();
                return job.call(new Job.ProgressListener() {
                    @Override
                    public void onMessage(String s) {
                        publish(s);
                    }
                });
            }

            @Override
            protected void done() {
                ProgressDialog.this.dispose();
            }

            @Override
            protected void process(List<String> chunks) {
                for (String msg : chunks) {
                    setMessage(msg);
                }
            }
        };

        worker.execute();

        // On the event dispatch thread the modal setVisible blocks here, while still pumping
        // events, until done disposes the dialog.
        if (SwingUtilities.isEventDispatchThread()) {
            setVisible(true);
        } else {
            // Off that thread the call is logged and the showing is posted to the event dispatch
            // thread, so worker.get below is what blocks the calling thread.
            Log.logException(new Exception("Please report stacktrace."));
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setVisible(true);
                }
            });
        }

        try {
            // An ExecutionException is unwrapped so callers see the job's own exception or error
            // rather than the wrapper.
            return worker.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            else if (cause instanceof Error) throw (Error) cause;
            else throw e;
        }
    }
}
