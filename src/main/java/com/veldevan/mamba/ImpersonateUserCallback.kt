/*
 * Bridges a user-lookup callback back to the splash screen: whatever response arrives, it restarts
 * the splash activity's delayed screen-loading sequence.
 */
package com.veldevan.mamba

import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson

internal class ImpersonateUserCallback(private val activity: SplashActivity) : ServiceCallback<ServiceResponse<InsuredPerson>> {
    override fun onResult(serviceResponse: ServiceResponse<InsuredPerson>) {
        activity.loadScreen()
    }
}
