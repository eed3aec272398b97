package com.dalnono.dalrotec;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Undo and redo stacks. Each action knows the owner that applies it; applying returns the inverse,
 * which goes on the other stack.
 */
public class EditHistory {

    public interface HistoryAction {
        HistoryOwner getOwner();

        default int getType() {
            return 0;
        }

        /**
         * Bytes held by the action, counted by getMemorySize.
         */
        default int getByteCount() {
            return 0;
        }
    }

    public interface HistoryOwner {
        /**
         * Applies the action and returns its inverse.
         */
        HistoryAction applyAction(HistoryAction action);
    }

    /**
     * Where layers record their actions.
     */
    public interface ActionStack {
        void addAction(HistoryAction action);
    }

    private final Deque<HistoryAction> undoActions = new ArrayDeque<>();
    private final Deque<HistoryAction> redoActions = new ArrayDeque<>();

    /**
     * A new action makes the redo entries meaningless, so they are dropped.
     */
    public void addAction(HistoryAction action) {
        undoActions.push(action);
        redoActions.clear();
    }

    public HistoryAction popUndoAction() {
        return undoActions.pop();
    }

    public void addUndoAction(HistoryAction action) {
        undoActions.push(action);
    }

    public boolean isUndoEmpty() {
        return undoActions.isEmpty();
    }

    public HistoryAction popRedoAction() {
        return redoActions.pop();
    }

    public void addRedoAction(HistoryAction action) {
        redoActions.push(action);
    }

    public boolean isRedoEmpty() {
        return redoActions.isEmpty();
    }

    public long getMemorySize() {
        long size = 0;
        for (HistoryAction action : undoActions) size += action.getByteCount();
        for (HistoryAction action : redoActions) size += action.getByteCount();
        return size;
    }
}
