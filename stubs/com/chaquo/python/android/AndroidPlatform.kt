// Stand-in for Chaquopy's AndroidPlatform: see com.chaquo.python.Python in stubs/.
package com.chaquo.python.android

import android.content.Context

class AndroidPlatform(val context: Context)
