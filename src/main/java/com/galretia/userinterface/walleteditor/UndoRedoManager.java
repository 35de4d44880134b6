package com.galretia.userinterface.walleteditor;

import java.util.Stack;

/**
 * manager for undo and redo operation : contain undo and redo stack
 * 
 */
public final class UndoRedoManager {
	/**
	 * stack of command used to undo ( the last inserted is the only command which can be
	 * undone)
	 */
	private Stack<CommandHolder> undoStack = new Stack<CommandHolder>();
	/**
	 * stack of command which can be redone ( can be made on a command if there is no
	 * command executed after this one)
	 */
	private Stack<CommandHolder> redoStack = new Stack<CommandHolder>();

	/**
	 * execute a command and mange undo and redo stack : reset redo stack
	 * 
	 * @param command command to execute and manage
	 */
	public void execCommand(CommandHolder command) {
		// Only commands whose execute returns true are recorded; a new command clears the redo
		// stack, so redo is only possible right after undos.
		if (command.execute()) {
			undoStack.add(command);
			redoStack.clear();
		} // if
	}

	/**
	 * get the name of the command in the undo stack top
	 * 
	 * @return the name in string format of the command in undo stack top
	 */
	public String getUndoCmdName() {
		if (undoStack.size() > 0) {
			// Returns null when there is nothing to undo.
			return undoStack.lastElement().getCommandName();
		} // if
		// no undo command
		return null;
	} // getUndoCmdName

	/**
	 * get the name of the command in the redo stack top
	 * 
	 * @return the name in string format of the command in redo stack top
	 */
	public String getRedoCmdName() {
		if (redoStack.size() > 0) {
			return redoStack.lastElement().getCommandName();
		} // if
		// no redo command
		return null;
	} // getRedoCmdName

	/**
	 * undo the command in the undo stack top
	 */
	public void undo() {
		if (undoStack.size() > 0) {
			// remove last exec command and put it on redo stack
			CommandHolder cmdUndo = undoStack.pop();
			// The command is moved to the redo stack before it is unexecuted.
			redoStack.add(cmdUndo);
			cmdUndo.unexecute();
		} // if (undoStack.size() > 0)
	} // undo

	/**
	 * redo the command in the redo stack top
	 */
	public void redo() {
		if (redoStack.size() > 0) {
			// remove last undo command and put it on undo stack
			CommandHolder cmdRedo = redoStack.pop();
			// The command goes back on the undo stack before it is re-executed.
			undoStack.add(cmdRedo);
			cmdRedo.rexecute();
		} // if (redoStack.size() > 0)
	} // redo

	/**
	 * reset redo and undo stack
	 */
	public void reset() {
		undoStack.clear();
		redoStack.clear();
	}
}
