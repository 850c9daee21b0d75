/*
 * Answers the provisioning mode request by applying the admin extras and returning RESULT_OK with
 * fully managed device mode, then finishing at once without showing any screen.
 */
package it.dorledor.fleetagent.provisioning

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import it.dorledor.fleetagent.AdminReceiver

class ProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        AdminReceiver.applyProvisioningExtras(this, extras)
        val result = Intent().putExtra(
            DevicePolicyManager.EXTRA_PROVISIONING_MODE,
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)
        // The extras bundle is echoed back only when present, so a null bundle leaves that key out
        // of the result.
        if (extras != null) {
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
        }
        setResult(RESULT_OK, result)
        finish()
    }
}
