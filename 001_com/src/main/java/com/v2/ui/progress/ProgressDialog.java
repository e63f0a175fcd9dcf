/*
 * Shows a modal, undecorated, wait-cursor dialog with an indeterminate progress bar while a
 * ProgressTask runs on a SwingWorker thread. Messages the task logs are published, delivered in
 * batches on the event thread and shown as the bar's text, widening the dialog when needed.
 * Showing the modal dialog blocks runTask until done() disposes it, after which the worker's
 * result or unwrapped failure goes back to the caller.
 */
package com.v2.ui.progress;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class ProgressDialog extends JDialog {
    private final JProgressBar progressBar = new JProgressBar();

    public ProgressDialog(Window parent) {
        super(parent);
        initLayout();
    }

    /**
     * The dialog only grows, to the label width plus 20 pixels, and is then re-centered; e.g. a
     * 300-pixel label in a 250-wide dialog makes it 320 wide.
     */
    private void setMessage(String message) {
        //set width
        JLabel label = new JLabel(message);
        int width = label.getPreferredSize().width;
        Dimension size = getSize();
        if (size.width < width + 20) {
            setSize(width + 20, size.height);
            setLocationRelativeTo(getParent());
        }

        progressBar.setString(message);
    }

    private void initLayout() {
        setModal(true);
        setUndecorated(true);
        setResizable(false);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(true);
        add(progressBar);

        pack();
        setLocationRelativeTo(getParent());
    }

    public <T> T runTask(final ProgressTask<T> task) throws Exception {
        SwingWorker<T, String> worker = new SwingWorker<T, String>() {
            @Override
            protected T doInBackground() throws Exception {
                return task.run(new ProgressTask.Logger() {
                    public void log(String message) {
                        publish(message);
                    }
                });
            }

            @Override
            protected void done() {
                dispose();
            }

            @Override
            protected void process(List<String> messages) {
                // Each message in a batch is applied in turn, so only the last one stays visible.
                for (String message : messages) {
                    setMessage(message);
                }
            }
        };
        worker.execute();

        // This call blocks because the dialog is modal, so get() below runs after done() has
        // disposed it.
        setVisible(true);

        try {
            return worker.get();
        } catch (InterruptedException e) {
            throw e;
        } catch (ExecutionException e) {
            // The task's own exception or error is rethrown as is; any other cause, or none,
            // leaves the ExecutionException itself.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }
}
