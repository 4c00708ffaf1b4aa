package com.valbeza.JExpress;

import com.valbeza.util.PropertyStore;

/**
 * A property set stored for a program under the JExpress data-store subdirectory.
 */
public class JExpressPropertyStore extends PropertyStore implements JExpressConstants {

	private static final long serialVersionUID = -1;

	private final String baseName;

	/**
	 * The set is named by baseName, which remove() uses to delete it from UserJExpressDirectory.
	 */
	public JExpressPropertyStore(String baseName) {
		this.baseName = baseName;
		setDataStoreSubdir(UserJExpressDirectory);
	}

	/**
	 * Deletes the stored set.
	 */
	public boolean remove() {
		return remove(baseName);
	}
}
