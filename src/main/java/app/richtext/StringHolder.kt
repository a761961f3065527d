/*
 * Wraps a plain String as a DataSource.
 */
package app.richtext

class StringHolder(override val data: String) : DataSource<String>
