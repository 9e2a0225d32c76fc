package unnamed;

abstract class DialogRunnable { // generelle dialog klasse anlegen
	
	/**
	 * Receives the dialog result as an untyped object.
	 */
	public abstract void done(Object data);
}
