package com.galteno.app.core

// The phone's two keys: the device key and the approval key.
class PhoneKeys(val device: DeviceKey, val approval: ApprovalKey)
