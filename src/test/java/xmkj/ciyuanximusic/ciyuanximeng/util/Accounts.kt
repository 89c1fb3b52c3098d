package xmkj.ciyuanximusic.ciyuanximeng.util

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject

/** Accounts made as a new user makes them: the code the sign-in stand-in prints, then register and log in. */
internal object Accounts {
    fun printedCode(send: () -> Unit): String {
        val out = System.out
        val buf = ByteArrayOutputStream()
        System.setOut(PrintStream(buf, true))
        try { send() } finally { System.setOut(out) }
        return Regex("verification code for \\S+ \\(\\w+\\): (\\d+)").findAll(buf.toString()).last().groupValues[1]
    }

    /** Registers a new account and answers its login data (ciyuanxi_id, token, username, email ...). */
    fun register(): JSONObject {
        val name = "u${System.nanoTime() % 10_000_000_000}"
        val email = "$name@mail.example"
        val code = printedCode { check(AppApiService.sendVerifyCode(email).success) }
        check(AppApiService.register(name, "secret1", email, code).success)
        return AppApiService.userLogin(name, "secret1").data!!
    }

    /** Account [login] (a new one unless given) signed in on this device as the login screen leaves it (UserSession must be initialised). */
    fun signIn(login: JSONObject = register()): JSONObject = login.also { d ->
        UserSession.login(userId = d.getString("ciyuanxi_id"), username = d.getString("username"), email = d.getString("email"),
            token = d.getString("token"), role = d.optString("role"), avatarUrl = d.optString("avatar_url"),
            ciyuanxiId = d.getString("ciyuanxi_id"), status = d.optString("status", "enabled"), masterQuota = d.optInt("master_quota", -1))
    }
}
