package com.alvonix.tenantphone.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.alvonix.tenantphone.core.SmsForwardRequest
import com.alvonix.tenantphone.core.SmsOutbox

/**
 * The durable [SmsOutbox]: queued messages in arrival order, plus every
 * sms_id ever queued, so a message is never queued twice.
 */
class SqliteSmsOutbox(context: Context) : SmsOutbox {
  private val db: SQLiteDatabase = object : SQLiteOpenHelper(context, "tenant_phone_outbox.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
      db.execSQL("CREATE TABLE seen (sms_id TEXT PRIMARY KEY)")
      db.execSQL(
        "CREATE TABLE outbox (seq INTEGER PRIMARY KEY AUTOINCREMENT, sms_id TEXT NOT NULL UNIQUE, " +
          "sender TEXT NOT NULL, body TEXT NOT NULL, received_at INTEGER NOT NULL, origin TEXT, " +
          "subscription_id INTEGER, failures INTEGER NOT NULL DEFAULT 0, quarantined INTEGER NOT NULL DEFAULT 0)",
      )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
  }.writableDatabase

  @Synchronized
  override fun enqueue(item: SmsForwardRequest): Boolean {
    db.beginTransaction()
    try {
      val seen = ContentValues().apply { put("sms_id", item.smsId) }
      if (db.insertWithOnConflict("seen", null, seen, SQLiteDatabase.CONFLICT_IGNORE) == -1L) return false
      db.insertOrThrow("outbox", null, ContentValues().apply {
        put("sms_id", item.smsId)
        put("sender", item.sender)
        put("body", item.body)
        put("received_at", item.receivedAtEpochMs)
        put("origin", item.origin)
        put("subscription_id", item.subscriptionId)
      })
      db.setTransactionSuccessful()
      return true
    } finally {
      db.endTransaction()
    }
  }

  @Synchronized
  override fun hasSeen(smsId: String): Boolean =
    db.rawQuery("SELECT 1 FROM seen WHERE sms_id = ?", arrayOf(smsId)).use { it.moveToFirst() }

  @Synchronized
  override fun pending(): List<SmsForwardRequest> = db.rawQuery(
    "SELECT sms_id, sender, body, received_at, origin, subscription_id FROM outbox WHERE quarantined = 0 ORDER BY seq",
    null,
  ).use { c ->
    generateSequence { if (c.moveToNext()) c else null }.map {
      SmsForwardRequest(
        smsId = it.getString(0),
        sender = it.getString(1),
        body = it.getString(2),
        receivedAtEpochMs = it.getLong(3),
        origin = if (it.isNull(4)) null else it.getString(4),
        subscriptionId = if (it.isNull(5)) null else it.getInt(5),
      )
    }.toList()
  }

  @Synchronized
  override fun markDelivered(smsId: String) {
    db.delete("outbox", "sms_id = ?", arrayOf(smsId))
  }

  @Synchronized
  override fun quarantine(smsId: String) {
    db.update("outbox", ContentValues().apply { put("quarantined", 1) }, "sms_id = ?", arrayOf(smsId))
  }

  @Synchronized
  override fun restamp(smsId: String, origin: String) {
    db.update("outbox", ContentValues().apply { put("origin", origin) }, "sms_id = ? AND quarantined = 0", arrayOf(smsId))
  }

  @Synchronized
  override fun recordFailure(smsId: String): Int {
    db.execSQL("UPDATE outbox SET failures = failures + 1 WHERE sms_id = ?", arrayOf(smsId))
    return db.rawQuery("SELECT failures FROM outbox WHERE sms_id = ?", arrayOf(smsId))
      .use { if (it.moveToFirst()) it.getInt(0) else 0 }
  }

  @Synchronized
  override fun quarantinedCount(): Int =
    db.rawQuery("SELECT COUNT(*) FROM outbox WHERE quarantined = 1", null).use { it.moveToFirst(); it.getInt(0) }

  /** Empties the queue; the sms_ids seen stay, so old messages are still not queued again. */
  @Synchronized
  override fun clear() {
    db.delete("outbox", null, null)
  }
}
