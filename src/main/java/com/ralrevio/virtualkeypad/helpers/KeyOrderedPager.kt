/*
 * Extends Pager so that the held list is re-sorted by comparator after every addData. loadAllNew
 * fetches successive pages starting from page. It stops when a page is empty or when addData
 * reports adding fewer items than were fetched.
 */
package com.ralrevio.virtualkeypad.helpers

import java.util.Collections

class KeyOrderedPager<T : Any>(
		fetcher: suspend (Int) -> List<T>,
		keyer: (T) -> Any,
		internal var comparator: Comparator<T>)
	: Pager<T>(fetcher, keyer)
{
	suspend fun loadAllNew(page: Int = 0): List<T>
	{
		var newPage = page

		while(true)
		{
			val newData = fetcher(newPage)

			if(newData.isEmpty())
			{
				break
			}
			else if(addData(newData) < newData.size)
			{
				break
			}

			newPage++
		}

		return list
	}
	
	/**
	 * @return Number of items added
	 */
	override fun addData(newData: List<T>): Int
	{
		val iAdded = super.addData(newData)

		Collections.sort(list, comparator)

		return iAdded
	}
}
