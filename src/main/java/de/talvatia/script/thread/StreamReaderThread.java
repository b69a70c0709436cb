/*
 * Reads a text stream line by line on its own thread and hands each trimmed line to a subclass
 * through scriptMainLoop, keeping every line read in a shared buffer. run calls initialize once,
 * then loops until the thread is interrupted, the stream ends, an IOException occurs or
 * scriptMainLoop returns false, and then calls cleanup. Subclasses send output through writeLine,
 * which posts the write to the JavaFX application thread and blocks the reader until it is done,
 * so lines reach the window in order.
 */
package de.talvatia.script.thread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;

public abstract class StreamReaderThread extends Thread {
    protected BufferedReader reader;
    protected ScriptWindow scriptWindow;
    private Thread createWriteObjectRunLater;
    private StringBuffer buffer;

    protected StreamReaderThread(InputStream inputStream,
                                 ScriptWindow scriptWindow) {
        this.reader = new BufferedReader(new InputStreamReader(inputStream));
        this.scriptWindow = scriptWindow;
        buffer = new StringBuffer();
    }

    protected void writeLine(final String line) throws InterruptedException {
        // Only the run body of this object executes, on the FX thread, and the object also serves
        // as the monitor the reader waits on.
        createWriteObjectRunLater = new Thread() {
            public void run() {
                scriptWindow.write(line);
                synchronized (this) {
                    notifyAll();
                }
            }
        };
        // Block until the FX thread has written the line; the monitor is held while posting, so
        // the notify cannot come before the wait
        synchronized (createWriteObjectRunLater) {
            Platform.runLater(createWriteObjectRunLater);
            // An interrupt while waiting here throws InterruptedException to the subclass that
            // called writeLine.
            createWriteObjectRunLater.wait();
        }
    }

    @Override
    public void run() {
        initialize();
        // scriptMainLoop receives the line in this mutable holder rather than as a plain String.
        SimpleStringProperty complete = new SimpleStringProperty();
        try {
            while (true) {
                if (isInterrupted()) break;
                complete.setValue(reader.readLine());
                if (complete.getValue() == null) break;

                complete.setValue(complete.getValue().trim());
                // The trimmed line goes into the buffer before scriptMainLoop runs, so the line
                // that ends the loop is recorded too.
                buffer.append(complete.getValue() + "\n");
                if (!scriptMainLoop(complete)) break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (createWriteObjectRunLater != null) try {
            synchronized (createWriteObjectRunLater) {
                createWriteObjectRunLater.join(100);
            }
        } catch (InterruptedException interrupted) {}
        cleanup();
    }

    protected abstract boolean scriptMainLoop(SimpleStringProperty line);

    protected abstract void initialize();

    protected abstract void cleanup();

    /**
     * Returns the same StringBuffer the reader keeps appending to, not a snapshot.
     */
    public synchronized StringBuffer getBuffer() {
        return buffer;
    }
}
