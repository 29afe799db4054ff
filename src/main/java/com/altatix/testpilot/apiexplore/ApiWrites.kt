/*
 * Decides whether an explore may send a request. `refusal` checks, in order, the method, the
 * writes switch, then path and body rules, and returns a reason string or null. The caller
 * supplies the ids the run's own POSTs answered with, and PUT, PATCH and DELETE pass only when
 * that set holds a segment of the path.
 */
package com.altatix.testpilot.apiexplore

/**
 * What an explore is allowed to send.
 *
 * `GET`, `HEAD` and `OPTIONS` are always allowed. Any other method except
 * `POST`, `PUT`, `PATCH` and `DELETE` is never sent, and those four are only
 * sent when writes are allowed.
 *
 * `POST` to a risky path (auth, email, money, bulk, operations) is never
 * allowed. A `POST` with a non-blank body must carry the run token.
 *
 * `PUT` / `PATCH` / `DELETE` may reach ONLY a record the run created
 * itself: the path names an id a `POST` of this run already answered with.
 */
object ApiWrites {
  val READS = setOf("GET", "HEAD", "OPTIONS")
  private val CHANGES = setOf("PUT", "PATCH", "DELETE")

  /**
   * A `POST` whose path matches one of these is never sent by the agent: what
   * it writes can be an account, an email, money, a bulk change, or a
   * background operation.
   */
  private val RISKY =
      Regex(
          "(?i)(^|[/_.-])(log-?out|sign-?out|logoff|password|reset|verify|email|mail|send|" +
              "notify|notification|sms|invite|pay|payment|charge|refund|checkout|billing|invoice|" +
              "webhook|import|export|bulk|batch|purge|migrate|sync|seed|cron|job|broadcast|publish)s?($|[/_.?-])"
      )

  /**
   * Why this request may not be sent, or null when it may. `writes` is whether
   * writes are allowed at all; `own` is the ids this explore's POSTs answered
   * with.
   */
  fun refusal(
      method: String,
      path: String,
      body: String?,
      writes: Boolean,
      token: String,
      own: Set<String>,
  ): String? {
    // Uppercasing first lets "get" or "Post" match the sets, so the method's letter case never
    // changes the outcome.
    val verb = method.uppercase()
    if (verb in READS) return null
    if (verb != "POST" && verb !in CHANGES) return "$verb is not a method an explore sends."
    if (!writes) return "This explore only reads: $verb is not sent. Explore again with records allowed to try writes."
    // The query is dropped so that words or ids in parameters do not count: for "/users?email=x",
    // only "/users" is checked, so the risky pattern does not fire.
    val bare = path.substringBefore('?')
    if (verb == "POST") {
      if (RISKY.containsMatchIn(bare)) {
        return "POST $bare is not sent while exploring: it may sign out, send something to " +
            "someone, move money or change many records. Read its code instead."
      }
      // A non-blank body must carry the run token so the created record can be
      // told apart from real ones.
      if (body != null && body.isNotBlank() && !body.contains(token)) {
        return "A POST carries the run token, so its record is told apart from real ones: " +
            "put {run} in a text field (a name, a title, a note)."
      }
      // A null or blank body passes without the token, so a bare POST to a non-risky path is
      // allowed.
      return null
    }
    // PUT / PATCH / DELETE: only a record this run made. A path segment the
    // run's own POST answered is what proves which record it is.
    val segments = bare.split('/').filter { it.isNotEmpty() }
    // Matching is by whole segment: with own {"42"}, "/orders/42/items" passes but "/orders/420"
    // is refused.
    if (segments.none { it in own }) {
      return "$verb changes only a record this explore made: its path must name an id a POST of " +
          "this explore answered with${if (own.isEmpty()) " (none yet)" else ": ${own.joinToString()}"}."
    }
    return null
  }
}
