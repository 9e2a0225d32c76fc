package unnamed;

import java.io.File;

/**
 * Returns <code>true</code> to continue the action (copy/overwrite)
 * or <code>false</code> to cancel the action.
 * 
 * The parameter is the target path (so it is possible to ask for
 * overwriting).
 */
class FileCopyConfirmation {

	/**
	 * The default confirms every target; override it to ask before copying or overwriting.
	 */
	public boolean confirm(String targetPath) {
		return true;
	}
	/**
	 * Delegates by path, so overriding the String form covers both overloads.
	 */
	public boolean confirm(File targetFile) {
		return confirm(targetFile.getPath());
	}
}
