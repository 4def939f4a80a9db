// Stand-in for SanDisk's FDF (ZetaScale) flash key-value library, which cannot be had here.
package com.sandisk.fdf;

import com.sandisk.fdf.exception.FDFException;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * What the starting thread writes or deletes from start until commit; rollback undoes it. Ending
 * a transaction that is no longer open does nothing.
 */
public class FDFTransaction {

    private static final ThreadLocal<FDFTransaction> CURRENT = new ThreadLocal<FDFTransaction>();

    private final Deque<Runnable> undo = new ArrayDeque<Runnable>();
    private boolean open;

    public void start() throws FDFException {
        open = true;
        CURRENT.set(this);
    }

    public void commit() throws FDFException {
        end();
    }

    public void rollback() throws FDFException {
        if (open) {
            // Newest change first.
            undo.forEach(Runnable::run);
        }
        end();
    }

    private void end() {
        if (open) {
            undo.clear();
            open = false;
            CURRENT.remove();
        }
    }

    static void recordUndo(Runnable change) {
        FDFTransaction transaction = CURRENT.get();
        if (transaction != null) {
            transaction.undo.push(change);
        }
    }
}
