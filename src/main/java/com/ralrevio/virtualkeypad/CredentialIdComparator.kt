/*
 * Orders site credentials by ascending id; compareValues places any null id first.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.siteModels.SiteCredential

class CredentialIdComparator : Comparator<SiteCredential> {

    override fun compare(o1: SiteCredential, o2: SiteCredential) = compareValues(o1.id, o2.id)
}
