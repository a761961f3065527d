/*
 * Wraps one GuideSectionItem as a DataSource.
 */
package app.richtext

import app.content2.GuideSectionItem

class EntryHolder(override val data: GuideSectionItem) : DataSource<GuideSectionItem>
