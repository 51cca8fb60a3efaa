package com.ellavio.aisri.data

import org.json.JSONObject

/** On-device copies of sensitive answers, kept in the encrypted session store (see [Session]). */
object SecureStore {
    /** Keeps the AISRI assessment answers on this device. */
    fun saveAssessmentLocal(payload: Map<String, Any>) {
        Session.assessmentJson = JSONObject(payload).toString()
    }
}
