package com.ralrevio.virtualkeypad.helpers

interface CheckDialogResult {
	//Boolean for checked state
	class Okay(val checked: Boolean): CheckDialogResult
	/**
	 * Cancel carries the checkbox state too, not only Okay.
	 */
	class Cancel(val checked: Boolean): CheckDialogResult
}
