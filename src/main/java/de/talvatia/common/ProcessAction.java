/*
 * Adapts an AbstractProcess to the Action lifecycle by wrapping it in start, update and end
 * callbacks. Each callback drives the process and also runs the caller's optional callback for the
 * same stage. The constructor sets the timeout for every instance.
 */
package de.talvatia.common;

import java.io.IOException;

import javafx.util.Callback;

public class ProcessAction extends Action {

    public ProcessAction(final AbstractProcess process,
                         final Callback<Action, Boolean> start,
                         final Callback<Action, Boolean> update,
                         final Callback<Action, Boolean> end) {
        super(process,
                new Callback<Action, Boolean>() {
                    @Override
                    public Boolean call(Action action) {
                        if (start != null) {
                            start.call(action);
                        }
                        try {
                            // The caller's start runs before the process starts. If starting
                            // fails, the process is terminated and null is returned, as distinct
                            // from false on success.
                            process.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (!process.isTerminated()) process.terminate();
                            return null;
                        }
                        return false;
                    }
                },
                new Callback<Action, Boolean>() {
                    @Override
                    public Boolean call(Action action) {
                        // Termination is read before update, so without a caller callback the
                        // result reflects the state before this update; a caller callback's result
                        // replaces it. Update exceptions are printed, not propagated.
                        boolean terminated = process.isTerminated();
                        try {
                            process.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (update != null) {
                            return update.call(action);
                        }
                        return terminated;
                    }
                },
                new Callback<Action, Boolean>() {
                    @Override
                    public Boolean call(Action action) {
                        // The caller's end callback runs only after termination has been
                        // requested.
                        if (!process.isTerminated()) process.terminate();
                        if (end != null) {
                            end.call(action);
                        }
                        return process.isTerminated();
                    }
                }
        );
        // 10 * 60 * 1000 is 600000, which is ten minutes when read as milliseconds.
        setTimeout(10 * 60 * 1000L);
    }
}
