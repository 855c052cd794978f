// Stand-in for the Play Billing library's util.BillingHelper: the app only constructs it
// (MainActivity) and calls nothing on it, so it is an empty class.
package com.android.billingclient.util

class BillingHelper
