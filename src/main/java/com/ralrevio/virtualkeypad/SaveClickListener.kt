/*
 * Saves the edited action once its name field passes the presence check, creating or updating it,
 * then closes the screen.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager

class SaveClickListener(private val activity:UserActionEditActivity):View.OnClickListener {

    override fun onClick(view: View) {

        activity.apply {

            // When valid() is false, nothing is spun or saved.
            if (Validator().validate(nameView, Validator.present).valid()) {

                SpinnerManager.spin(nameView)

                // The second lambda unspins the name field; finish() runs only if the create or
                // update call returns without throwing.
                uiTryTo({

                    if(userAction.isNew){
                        UserProgrammableActionsManager.uiCreate(userAction)
                    }
                    else{
                        UserProgrammableActionsManager.update(userAction)
                    }

                    finish()

                }, { SpinnerManager.unspin(nameView) })
            }
        }
    }
}
