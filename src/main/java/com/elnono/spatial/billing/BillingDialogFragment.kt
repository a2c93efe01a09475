package com.elnono.spatial.billing

import androidx.fragment.app.DialogFragment

/**
 * Base of the billing dialogs; the activity hosting one implements [ConfirmCallerBillingDialog]
 * to hear the user's choice.
 */
open class BillingDialogFragment : DialogFragment() {

    interface ConfirmCallerBillingDialog {
        // result 1 means the user accepted the offer shown under confirmId
        fun DialogResult(confirmId: Int, result: Int)
    }
}
