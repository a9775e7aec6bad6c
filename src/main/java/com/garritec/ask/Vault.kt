package com.garritec.ask

import android.content.Context

/** Keeps the setup across starts, as the payload Setup.write gives, read back through Setup.parse. */
class Vault(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("glim-setup", Context.MODE_PRIVATE)

    fun load(): Setup.Conf? =
        (Setup.parse(prefs.getString("payload", null)) as? Setup.Result.Ok)?.conf

    fun save(conf: Setup.Conf) {
        prefs.edit().putString("payload", Setup.write(conf)).apply()
    }
}
