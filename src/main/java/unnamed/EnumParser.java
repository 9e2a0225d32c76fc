package unnamed;

/**
 * An enum parser to get the enum value by its string value.
 */
interface EnumParser<T> {

	/**
	 * Maps a string to the matching enum value.
	 */
	public T parse(String stringValue);
}
