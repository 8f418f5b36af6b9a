/*
 * Sends two kinds of HTML mail over SMTP: a verification code and a new password. Each public
 * method queues one task on the diskIO() executor. That task writes the SMTP settings, opens an
 * authenticated Session, wraps an HTML body from a private builder in a one-part MIME multipart,
 * and calls Transport.send. The outcome goes to the optional callback through the mainThread()
 * executor. The two senders share only the executors and the process-wide system properties, which
 * both overwrite.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.mail

import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

/**
 * Holds no per-send state, so one instance can serve repeated sends; each call builds its own
 * Session and message.
 */
class EmailService  {

    /**
     * Supplies the executor that runs the blocking send and the executor that delivers onResult.
     */
    private val appExecutors = AppExecutors()

    /**
     * onResult, when given, hears on the main thread whether the mail went out (true) or the SMTP
     * login or send failed (false).
     */
    fun sendEmail(emailId: String, code: Int, onResult: ((Boolean) -> Unit)? = null) {
        // All setup and sending happen inside this task, so the outcome reaches the caller only
        // through onResult and never as a return value.
        appExecutors.diskIO().execute {
            // System.getProperties() returns the JVM-wide Properties object, so these puts change
            // system properties for the whole process, and every call rewrites the same five keys.
            val properties = System.getProperties()
            properties["mail.smtp.host"] = "smtp.gmail.com"
            // Port 465 with an SSL socket factory makes the TLS handshake happen on connect rather
            // than through STARTTLS; mail.smtp.port is set to the same 465 so both settings agree.
            properties["mail.smtp.socketFactory.port"] = "465"
            properties["mail.smtp.socketFactory.class"] = "javax.net.ssl.SSLSocketFactory"
            // With auth enabled, the Session asks the Authenticator below for credentials when
            // Transport.send connects.
            properties["mail.smtp.auth"] = "true"
            properties["mail.smtp.port"] = "465"

       val emailKey = "email"
            val  passwordKey = "password"
            // getInstance creates a fresh Session rather than the shared default one, so this
            // call's Authenticator is the one actually used.
            val session =
                Session.getInstance(properties, object : javax.mail.Authenticator() {
                    override fun getPasswordAuthentication(): javax.mail.PasswordAuthentication? {
                        return javax.mail.PasswordAuthentication(
                            emailKey,
                            passwordKey
                        )
                    }
                })
            try {
                val message = MimeMessage(session)
                val multipart: Multipart
                val messageBodyPart = MimeBodyPart()
                multipart = MimeMultipart()
                // A single HTML part goes into the multipart, and the multipart becomes the whole
                // message content at setContent below.
                messageBodyPart.setContent(getEmailBody(code), "text/html")
                multipart.addBodyPart(messageBodyPart)
                // The From address reuses the same string as the SMTP login user.
                message.setFrom(InternetAddress(emailKey))
                message.addRecipient(Message.RecipientType.TO, InternetAddress(emailId))
                message.setSubject("Verify your email address")
                message.setContent(multipart)
                // One blocking call that connects, authenticates and delivers, and throws
                // MessagingException if login or delivery fails.
                Transport.send(message)
                appExecutors.mainThread().execute{
                    onResult?.invoke(true)
                }
            } catch (e: MessagingException) {
                // AddressException is a subclass of MessagingException, so an emailId that
                // InternetAddress cannot parse also ends here and reports false; other exception
                // types are not caught, and onResult is then not called.
                e.printStackTrace()
                appExecutors.mainThread().execute { onResult?.invoke(false) }
            }
        }
    }

    /** Reports its outcome the same way as sendEmail. */
    fun sendPasswordMail(emailId: String, password: String, onResult: ((Boolean) -> Unit)? = null) {
        // Same pipeline as sendEmail; only the credentials, the From address and the body builder
        // differ, and the subject line is identical.
        appExecutors.diskIO().execute {
            val properties = System.getProperties()
            properties["mail.smtp.host"] = "smtp.gmail.com"
            properties["mail.smtp.socketFactory.port"] = "465"
            properties["mail.smtp.socketFactory.class"] = "javax.net.ssl.SSLSocketFactory"
            properties["mail.smtp.auth"] = "true"
            properties["mail.smtp.port"] = "465"

            val  emailKey =    ""
            val  passwordKey =  "context.getString(R.string.password)"
            val session =
                Session.getInstance(properties, object : javax.mail.Authenticator() {
                    override fun getPasswordAuthentication(): javax.mail.PasswordAuthentication? {
                        return javax.mail.PasswordAuthentication(
                            emailKey,
                            passwordKey
                        )
                    }
                })
            try {
                val message = MimeMessage(session)
                val multipart: Multipart
                val messageBodyPart = MimeBodyPart()
                multipart = MimeMultipart()
                messageBodyPart.setContent(getPasswordMailBody(password), "text/html")
                multipart.addBodyPart(messageBodyPart)
                message.setFrom(InternetAddress("context.getString(R.string.email)"))
                message.addRecipient(Message.RecipientType.TO, InternetAddress(emailId))
                message.setSubject("Verify your email address")
                message.setContent(multipart)
                Transport.send(message)
                appExecutors.mainThread().execute{
                    onResult?.invoke(true)
                }
            } catch (e: MessagingException) {
                e.printStackTrace()
                appExecutors.mainThread().execute { onResult?.invoke(false) }
            }
        }
    }


    /**
     * Puts the password into a fixed HTML template, then removes the shared indent.
     */
    private fun getPasswordMailBody(password:String): String {
        val html = "\n" +
                "            <html>\n" +
                "                <head></head>\n" +
                "                <title></title>\n" +
                "                <body>\n" +
                "                    <p>Live Location Share Account</p>\n" +
                "                    <h1 style='color:blue'>Password Recovery</h1>\n" +
                "                   \n" +
                "                    <p>Your new password  : <strong style='color:#000;'>${password}</strong></p>\n" +
                "                    <br/>\n" +
                "                    \n" +
                "                    <p>You can change your password by login to your app.</p>\n" +
                "                    <br/>\n" +
                "                    \n" +
                "                    <p>Thanks,</p>\n" +
                "                    <p>The Live Location Share App team</p>\n" +
                "                    </body>\n" +
                "                \n" +
                "            </html>\n" +
                "        "
            // trimIndent drops the leading "\n" line and the trailing all-space line, then strips
            // the 12 spaces shared by the least-indented lines. So "            <html>" becomes
            // "<html>", <head> keeps 4 spaces and the body lines keep 8.
            return html.trimIndent()
    }

    /**
     * The code is rendered with Int's decimal toString, so 42 appears as "42" with no zero padding
     * or fixed width.
     */
    private fun getEmailBody(code:Int): String {
        val html = "\n" +
                "            <html>\n" +
                "                <head></head>\n" +
                "                <title></title>\n" +
                "                <body>\n" +
                "                    <p>Live Location Share Account</p>\n" +
                "                    <h1 style='color:blue'>Verify Your email address</h1>\n" +
                "                    <p>To finish settings up your Share Live Location account, we just " +
                "need to make sure that this email address is yours.</p>\n" +
                "                    <br/>\n" +
                "                    \n" +
                "                    <p>To verify your email address, use this security code : <strong style='color:#000;'>${code}</strong></p>\n" +
                "                    <br/>\n" +
                "                    \n" +
                "                    <p>If you didn't request this code, you can safely ignore this email." +
             "Someone else might have typed your email address by mistake</p>\n" +
                "                    <br/>\n" +
                "                    \n" +
                "                    <p>Thanks,</p>\n" +
                "                    <p>The Live Location Share App team</p>\n" +
                "                    </body>\n" +
                "                \n" +
                "            </html>\n" +
                "        "
        // Literals without a trailing "\n" join into one output line, so each long paragraph stays
        // on a single line. Blank lines are ignored when trimIndent finds the common 12-space
        // indent.
        return html.trimIndent()
    }
}
