package ir.calritra.android_driver.update
