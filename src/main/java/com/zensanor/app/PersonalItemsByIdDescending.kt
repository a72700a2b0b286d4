/*
 * Reverses the natural order of item ids by passing b before a to compareValues.
 */
package com.zensanor.app

// Highest id first
private class PersonalItemsByIdDescending : Comparator<PersonalNotifications.Item> {
    override fun compare(a: PersonalNotifications.Item, b: PersonalNotifications.Item): Int = compareValues(b.id, a.id)
}
