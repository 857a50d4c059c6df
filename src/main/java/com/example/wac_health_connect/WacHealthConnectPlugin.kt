/*
 * Bridges a Flutter method channel to Android Health Connect: onMethodCall answers status and
 * permission queries, and it turns Dart-side lists of maps into Health Connect records before
 * passing each batch to a write helper. Permission state is read through a client built from the
 * application context stored at engine attach, so after engine detach the permission checks report
 * no access and the SDK status is unknown. Permission requests are answered later through
 * pendingResult, which the launcher registered in the activity callbacks completes and then
 * clears. Suspending work runs in a main-thread scope whose children are cancelled when the
 * activity detaches, except the record writes wrapped in NonCancellable.
 */
package com.example.wac_health_connect

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseLap
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSegment
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Velocity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance acts as engine plugin, channel handler, activity-aware component and activity
 * result listener, so the same fields carry state between engine callbacks, activity callbacks and
 * channel calls.
 */
class WacHealthConnectPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener {
  companion object {
    // HealthConnectClient.SDK_AVAILABLE
    const val SDK_AVAILABLE = 0x3

    // HealthConnectClient.SDK_UNAVAILABLE
    const val SDK_UNAVAILABLE = 0x1

    // HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
    const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 0x2

    /**
     * Returned by getSdkStatus for any library status not mapped there, and also when no
     * application context is held.
     */
    const val SDK_AVAILABILITY_UNKNOWN = 0x4

    /**
     * These three values are the Int replies for permission checks: all required permissions
     * present, some present, or none. The per-type checks only ever produce the all value or the
     * none value.
     */
    const val PERMISSION_ALL_GRANTED = 1

    const val PERMISSION_PARTIAL_GRANTED = 2

    const val PERMISSION_NONE_GRANTED = 3

    private const val TAG = "HealthConnect"

    /**
     * The full set asked for by requestPermissions and used to grade the launcher's result. The
     * route permission is given as a raw string rather than through getWritePermission.
     */
    internal val REQUIRED_PERMISSIONS = setOf(
      // write
      HealthPermission.getWritePermission(HeartRateRecord::class),
      HealthPermission.getWritePermission(StepsRecord::class),
      HealthPermission.getWritePermission(ExerciseSessionRecord::class),
      HealthPermission.getWritePermission(DistanceRecord::class),
      HealthPermission.getWritePermission(ActiveCaloriesBurnedRecord::class),
      HealthPermission.getWritePermission(SpeedRecord::class),
      "android.permission.health.WRITE_EXERCISE_ROUTE"
    )

    /**
     * Single-permission sets for the has*Permission calls. Those calls compare with containsAll,
     * so they answer true only when that one write permission is granted.
     */
    private val REQUIRED_HR_PERMISSIONS = setOf(
      // write
      HealthPermission.getWritePermission(HeartRateRecord::class),
    )

    private val REQUIRED_STEPS_PERMISSIONS = setOf(
      // write
      HealthPermission.getWritePermission(StepsRecord::class),
    )

    private val REQUIRED_EXERCISE_PERMISSIONS = setOf(
      // write
      HealthPermission.getWritePermission(ExerciseSessionRecord::class),
    )
  }

  /**
   * Builds a client from the stored application context and returns null before onAttachedToEngine
   * or after onDetachedFromEngine. The permission checks treat null as nothing granted, and
   * checkGrantedPermissions replies with an error.
   */
  fun getHealthConnectClient(): HealthConnectClient? {
    applicationContext?.let {
      return HealthConnectClient.getOrCreate(it)
    }
    return null
  }

  /**
   * Set and cleared by the activity callbacks. The store and settings launchers do nothing while
   * it is null.
   */
  private var activity: Activity? = null
  private var applicationContext: Context? = null


  /**
   * Only set in onReattachedToActivityForConfigChanges, where the activity result listener is also
   * added, and cleared in both detach callbacks.
   */
  private var activityBinding: ActivityPluginBinding? = null

  /**
   * The channel is assigned in onAttachedToEngine. The launcher is only assigned when the attached
   * activity is a ComponentActivity, so requestPermissions before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var channel: MethodChannel
  private lateinit var requestPermissionLauncher: ActivityResultLauncher<Set<String>>


  /**
   * Holds the reply for the permission request in flight. The launcher callback and the request
   * and check helpers complete it and then set it back to null, so the same Result is not reused.
   */
  var pendingResult: Result? = null
  /**
   * SupervisorJob keeps one failed launch from cancelling the others. The scope's running
   * coroutines are cancelled in both activity detach callbacks, and the scope stays usable.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  /**
   * Request code shared by requestHealthConnectPermissions and onActivityResult to recognise the
   * permission screen's result on the startActivityForResult path.
   */
  private val REQUEST_CODE_HEALTH_CONNECT_PERMISSIONS = 1001

  /**
   * Stores the application context for client creation and SDK checks, then creates the
   * "wac_health_connect" channel. This instance becomes the channel's handler only after the
   * engine has been cached.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wac_health_connect")

    // Registers the engine in the global cache under the channel's name so other code can look it
    // up; onDetachedFromEngine removes the same key.
    FlutterEngineCache
      .getInstance()
      .put("wac_health_connect", flutterPluginBinding.flutterEngine)
    channel.setMethodCallHandler(this)
  }

  /**
   * Dropping the context makes getHealthConnectClient return null from here on.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = null
    channel.setMethodCallHandler(null)

    FlutterEngineCache
      .getInstance()
      .remove("wac_health_connect")
  }

  /**
   * Dispatches by method name. Quick calls reply inline, while permission checks and record writes
   * launch in the main-thread scope and reply from the coroutine. requestPermissions replies later
   * through the launcher callback, and unknown names get notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getSdkStatus" -> result.success(getSdkStatus())
      "openHealthConnectStore" -> {
        // A failure to start the store activity, such as no matching app, becomes
        // STORE_UNAVAILABLE with the exception message as details. The reply is true even when no
        // activity was attached and nothing opened.
        try {
          openHealthConnectStore()
          result.success(true)
        } catch (e: Exception) {
          result.error("STORE_UNAVAILABLE", "ストアを開けませんでした", e.message)
        }
      }
      "openHealthConnectSettings" -> {
        // Same pattern for the settings screen: the reply is true when the launcher returns and
        // LAUNCH_FAILED when startActivity throws.
        try {
          launchHealthConnectApp()
          result.success(true)
        } catch (e: Exception) {
          result.error("LAUNCH_FAILED", "openHealthConnectSettings failed", e.message)
        }
      }

      "checkPermissions" -> {
        // 権限状態を確認する
        scope.launch {
          // Replies with one of the three PERMISSION_* values, graded against the full
          // REQUIRED_PERMISSIONS set. A failing Health Connect query becomes CHECK_FAILED.
          try {
            val status = checkPermissions()
            result.success(status)
          } catch (e: Exception) {
            result.error("CHECK_FAILED", e.message, null)
          }
        }
      }
      "requestPermissions" -> {
        // Only one request is tracked, so a second call made before the first is answered replaces
        // the stored Result.
        pendingResult = result
        // Shows the permission screen for all seven required permissions; the callback registered
        // in the activity hooks answers pendingResult.
        requestPermissionLauncher.launch(REQUIRED_PERMISSIONS)
      }
      "hasHrPermission" -> {
        scope.launch {
          try {
            // Answers a Boolean that is true only when the heart rate write permission is granted.
            // This overload cannot produce PERMISSION_PARTIAL_GRANTED.
            val status = checkPermissions(REQUIRED_HR_PERMISSIONS)
            result.success(status == PERMISSION_ALL_GRANTED)
          } catch (e: Exception) {
            result.error("CHECK_FAILED", e.message, null)
          }
        }
      }
      "sendHeartRate" -> {
        scope.launch {
        try {
          // The permission is checked before any argument parsing, so a caller without access gets
          // HAS_NO_PERMISSION even when the arguments are malformed.
          if (!checkPermission(HealthPermission.getWritePermission(HeartRateRecord::class))) {
            result.error("HAS_NO_PERMISSION", "Heart rate permission not granted", null)
            return@launch
          }
          // The generic type is erased at runtime, so this cast only checks that the arguments are
          // a List. Each element is then checked to be a Map, and anything else ends as
          // INVALID_ARGUMENTS.
          val samplesList = call.arguments as? List<Map<String, Any>>
            ?: throw IllegalArgumentException("Arguments must be a List")

          val records = mutableListOf<HeartRateRecord>()

          // Each outer map becomes exactly one HeartRateRecord carrying all of its nested samples.
          // All records go out in a single batch after the loop.
          for (item in samplesList) {
            val map = item as? Map<String, Any?> ?: throw IllegalArgumentException("Item is not a Map")
            Log.d("HealthConnect", "  map: $map")

            // Times are epoch milliseconds; for example, 1500 becomes an Instant 1.5 seconds after
            // the epoch.
            val startTime = map.getLong("startTime")
            val endTime = map.getLong("endTime")
            val start = Instant.ofEpochMilli(startTime)
            val end = Instant.ofEpochMilli(endTime)
            // Offsets are optional and given in total seconds: 32400 yields +09:00, and a missing
            // value leaves the offset null. A value beyond 18 hours makes ofTotalSeconds throw
            // DateTimeException, which is reported as SEND_HEART_RATE_ERROR rather than
            // INVALID_ARGUMENTS.
            val startOffset = map.getIntOrNull("startZoneOffset")?.let { ZoneOffset.ofTotalSeconds(it) }
            val endOffset = map.getIntOrNull("endZoneOffset")?.let { ZoneOffset.ofTotalSeconds(it) }
            val metaDataMap = map.getMap("metadata")

            val metaData = createMetadata(metaDataMap)

            val samples = mutableListOf<HeartRateRecord.Sample>()

            // The nested list of samples for this record. Each sample gives a time in epoch
            // milliseconds and a whole-number bpm.
            val samplesList = map.getMapList("samples")
            samplesList.forEach { sampleMap ->
              val time = sampleMap.getLong("time")
              val bpm = sampleMap.getLong("bpm")
              samples.add(HeartRateRecord.Sample(Instant.ofEpochMilli(time), bpm))
            }

            Log.d("HealthConnect", "HeartRate Data:")
            Log.d("HealthConnect", "  Start Time: $startTime")
            Log.d("HealthConnect", "  End Time: $endTime")
            Log.d("HealthConnect", "  Timezone Offset(Start): $startOffset ")
            Log.d("HealthConnect", "  Timezone Offset(End): $endOffset ")
            Log.d("HealthConnect", "  Metadata: $metaData")
            Log.d("HealthConnect", "  Samples: $samples")

             val record = HeartRateRecord(
              startTime = start, startZoneOffset = startOffset,
              endTime = end, endZoneOffset = endOffset,
              samples = samples, metadata = metaData)
              records.add(record)
          }

            // NonCancellable keeps the started write and its reply running even if the scope's
            // coroutines are cancelled when the activity detaches.
            withContext(NonCancellable) {
              // Writing the batch and replying are left to sendHeartRateRecords, which receives
              // the Result; no success reply is sent here.
              sendHeartRateRecords(this@WacHealthConnectPlugin, records, result)
            }
        } catch (e: IllegalArgumentException) {
          // Catches the cast failures above and any other IllegalArgumentException raised while
          // reading the maps or building records. Every other exception carries its stack trace as
          // error details.
          result.error("INVALID_ARGUMENTS", e.message, null)
        } catch (e: Exception) {
          result.error("SEND_HEART_RATE_ERROR", e.message, e.stackTraceToString())
        }
        }
      }
      "hasStepsPermission" -> {
        scope.launch {
          try {
            // Same single-permission test as hasHrPermission, here for steps.
            val status = checkPermissions(REQUIRED_STEPS_PERMISSIONS)
            result.success(status == PERMISSION_ALL_GRANTED)
          } catch (e: Exception) {
            result.error("CHECK_FAILED", e.message, null)
          }
        }
      }
      "sendSteps" -> {
        scope.launch {
        try {
          // Same permission-first order as sendHeartRate.
          if (!checkPermission(HealthPermission.getWritePermission(StepsRecord::class))) {
            result.error("HAS_NO_PERMISSION", "Steps permission not granted", null)
            return@launch
          }
          val samplesList = call.arguments as? List<Map<String, Any>>
            ?: throw IllegalArgumentException("Arguments must be a List")

          val records = mutableListOf<StepsRecord>()
          // Outer items only contribute their "steps" lists, and each inner entry becomes its own
          // StepsRecord. Two items holding 3 and 2 entries produce 5 records in one batch, and an
          // item with an empty list adds none.
          for (item in samplesList) {
            val map = item as? Map<String, Any?> ?: throw IllegalArgumentException("Item is not a Map")
              val stepsList = map.getMapList("steps")
              // Stepsの中身を一つずつ処理
              stepsList.forEach { stepsMap ->
                val startTime = stepsMap.getLong("startTime")
                val endTime = stepsMap.getLong("endTime")
                val start = Instant.ofEpochMilli(startTime)
                val end = Instant.ofEpochMilli(endTime)
                val startOffset = stepsMap.getIntOrNull("startZoneOffset")?.let { ZoneOffset.ofTotalSeconds(it) }
                val endOffset = stepsMap.getIntOrNull("endZoneOffset")?.let { ZoneOffset.ofTotalSeconds(it) }
                // The count is read as a Long. StepsRecord is then built positionally in the order
                // start, start offset, end, end offset, count.
                val count = stepsMap.getLong("count")
                val metadataMap = stepsMap.getMap("metadata")
                val metadata: Metadata = createMetadata(metadataMap)

                Log.d("HealthConnect", "Steps Data:")
                Log.d("HealthConnect", "  Start Time: $startTime")
                Log.d("HealthConnect", "  End Time: $endTime")
                Log.d("HealthConnect", "  Timezone Offset(Start): $startOffset ")
                Log.d("HealthConnect", "  Timezone Offset(End): $endOffset ")
                Log.d("HealthConnect", "  Count: $count")
                Log.d("HealthConnect", "  Metadata: $metadata")

                val record =
                  StepsRecord(start, startOffset, end, endOffset, count, metadata = metadata)
                  records.add(record)
              }
          }

            withContext(NonCancellable) {
              // As with heart rate, sendStepsRecords receives the batch together with the Result.
              sendStepsRecords(this@WacHealthConnectPlugin, records, result)
            }
        } catch (e: IllegalArgumentException) {
          result.error("INVALID_ARGUMENTS", e.message, null)
        } catch (e: Exception) {
          result.error("SEND_STEPS_ERROR", e.message, e.stackTraceToString())
        }
        }
      }
      "hasExercisePermission" -> {
        scope.launch {
          try {
            // Single-permission test for writing exercise sessions.
            val status = checkPermissions(REQUIRED_EXERCISE_PERMISSIONS)
            result.success(status == PERMISSION_ALL_GRANTED)
          } catch (e: Exception) {
            result.error("CHECK_FAILED", e.message, null)
          }
        }
      }
      "sendActivity" -> {
        scope.launch {
          try {
          // 運動の権限は運動だけ読み込まれているかどうかだけ確認する。
          // その他は権限がなければDBに登録されない
          if (!checkPermission(HealthPermission.getWritePermission(ExerciseSessionRecord::class))) {
            result.error("HAS_NO_PERMISSION", "Activity permission not granted", null)
            return@launch
          }

          // Each optional permission is looked up once before the loop, and each lookup fetches
          // the whole granted set again. The results decide which companion records are built for
          // every item.
          val routePermission = checkPermission( "android.permission.health.WRITE_EXERCISE_ROUTE")
          val caloriesPermission = checkPermission(HealthPermission.getWritePermission(ActiveCaloriesBurnedRecord::class))
          val speedPermission = checkPermission(HealthPermission.getWritePermission(SpeedRecord::class))
          val distancePermission = checkPermission(HealthPermission.getWritePermission(DistanceRecord::class))
          val hrPermission= checkPermission(HealthPermission.getWritePermission(HeartRateRecord::class))

            // Same erased-type List check as the other send calls.
            val samplesList = call.arguments as? List<Map<String, Any>>
              ?: throw IllegalArgumentException("Arguments must be a List")

            // A mixed batch. For each item it holds, in order: an optional SpeedRecord, an
            // optional HeartRateRecord, the ExerciseSessionRecord, then optional calories and
            // distance records. All of them share the item's start, end, offsets and one Metadata
            // object.
            val sendRecords = mutableListOf<Record>()
            for (item in samplesList) {

              val map = item as? Map<String, Any?> ?: throw IllegalArgumentException("Item is not a Map")

              val startTime = map.getLong("startTime")
              val endTime = map.getLong("endTime")
              val start = Instant.ofEpochMilli(startTime)
              val end = Instant.ofEpochMilli(endTime)
              val startOffset = map.getIntOrNull("startZoneOffset")?.let { ZoneOffset.ofTotalSeconds(it) }
              val endOffset = map.getIntOrNull("endZoneOffset")?.let { ZoneOffset.ofTotalSeconds(it) }
              // exerciseType and, per segment, segmentType and repetitions are integers passed
              // unchanged to the record constructors.
              val exerciseType = map.getInt("exerciseType")
              val title= map.getStringOrNull("title")
              val notes = map.getStringOrNull("notes")
              val metadata = createMetadata(map.getMap("metadata"))
              val segments = mutableListOf<ExerciseSegment>()
              // Segments and laps are read with getMapList. The route, speed and heart rate lists
              // below are read with getMapListOrNull and skipped when that returns null.
              map.getMapList("segments").forEach { segmentMap ->
                val startTime = segmentMap.getLong("startTime")
                val endTime = segmentMap.getLong("endTime")
                val segmentType = segmentMap.getInt("segmentType")
                val repetitions = segmentMap.getInt("repetitions")
                segments.add(ExerciseSegment(
                  Instant.ofEpochMilli(startTime),
                  Instant.ofEpochMilli(endTime),
                  segmentType,
                  repetitions = repetitions
                ))
              }
              val laps = mutableListOf<ExerciseLap>()
              map.getMapList("laps").forEach { lapMap ->
                val startTime = lapMap.getLong("startTime")
                val endTime = lapMap.getLong("endTime")
                // Lap length is given in kilometers, so 0.4 becomes a 400 m Length. A missing
                // value leaves the lap without a length.
                val length = lapMap.getDoubleOrNull("length")?.let { Length.kilometers(it) }
                laps.add(ExerciseLap(
                  Instant.ofEpochMilli(startTime),
                  Instant.ofEpochMilli(endTime),
                  length,
                ))
              }

              // route
              val locations = mutableListOf<ExerciseRoute.Location>()
              map.getMapListOrNull("exerciseRoute")?.forEach { locationMap ->
                val time = locationMap.getLong("time")
                val latitude = locationMap.getDouble("latitude")
                val longitude = locationMap.getDouble("longitude")
                // Accuracies and altitude are in meters, and each one may be absent.
                val horizontalAccuracy = locationMap.getDoubleOrNull("horizontalAccuracy")?.let { Length.meters(it) }
                val verticalAccuracy = locationMap.getDoubleOrNull("verticalAccuracy")?.let { Length.meters(it) }
                val altitude = locationMap.getDoubleOrNull("altitude")?.let { Length.meters(it) }

                locations.add(ExerciseRoute.Location(
                  Instant.ofEpochMilli(time),
                  latitude,
                  longitude,
                  horizontalAccuracy,
                  verticalAccuracy,
                  altitude
                ))
              }

              // speed

              val speedSamples = mutableListOf<SpeedRecord.Sample>()
              map.getMapListOrNull("speedSamples")?.forEach { sampleMap ->
                val time = sampleMap.getLong("time")
                val speed = sampleMap.getDouble("speed")
                // Speed values are meters per second; for example, 2.5 means 9 km/h.
                speedSamples.add(SpeedRecord.Sample(Instant.ofEpochMilli(time), Velocity.metersPerSecond(speed)))
              }
              // A speed record is added only when the permission is granted and at least one
              // sample exists. An empty or absent list adds nothing.
              if (speedPermission && speedSamples.isNotEmpty()) {
                  val speedRecord = SpeedRecord(
                    startTime = start,
                    startZoneOffset = startOffset,
                    endTime = end,
                    endZoneOffset = endOffset,
                    samples = speedSamples,
                    metadata = metadata,
                  )
                  sendRecords.add(speedRecord)
              }
              // hr

              val hrSamples = mutableListOf<HeartRateRecord.Sample>()
              map.getMapListOrNull("hrSamples")?.forEach { sampleMap ->
                val time = sampleMap.getLong("time")
                val bpm = sampleMap.getLong("bpm")
                hrSamples.add(HeartRateRecord.Sample(Instant.ofEpochMilli(time), bpm))
              }

              // Same rule for heart rate: the record needs both the permission and a non-empty
              // sample list, and it spans the whole session interval.
              if (hrPermission && hrSamples.isNotEmpty()) {
                val hrRecord = HeartRateRecord(
                  startTime = start,
                  startZoneOffset = startOffset,
                  endTime = end,
                  endZoneOffset = endOffset,
                  samples = hrSamples,
                  metadata = metadata,
                )
                sendRecords.add(hrRecord)
              }

              // The route is built even when no route points were sent. With the route permission
              // granted and no points, the session gets a route with an empty location list.
              val route = ExerciseRoute(locations)

              val plannedExerciseSessionId= map.getStringOrNull("plannedExerciseSessionId")

              Log.d("HealthConnect", "Exercise Data:")
              Log.d("HealthConnect", "  Start Time: $startTime")
              Log.d("HealthConnect", "  End Time: $endTime")
              Log.d("HealthConnect", "  Timezone Offset(Start): $startOffset ")
              Log.d("HealthConnect", "  Timezone Offset(End): $endOffset ")
              Log.d("HealthConnect", "  ExerciseType: $exerciseType")
              Log.d("HealthConnect", "  Title: $title")
              Log.d("HealthConnect", "  Notes: $notes")
              Log.d("HealthConnect", "  Segment: $segments")
              Log.d("HealthConnect", "  laps: $laps")
              Log.d("HealthConnect", "  Route: $route  permission: $routePermission")
              Log.d("HealthConnect", "  PlannedExerciseSessionId: $plannedExerciseSessionId")
              Log.d("HealthConnect", "  MetaData: $metadata")

              // The session record is added for every item regardless of the optional permissions;
              // only its route depends on one of them.
              val exerciseRecord = ExerciseSessionRecord(
                startTime = start,
                startZoneOffset = startOffset,
                endTime = end,
                endZoneOffset = endOffset,
                metadata = metadata,
                exerciseType = exerciseType,
                title = title,
                notes = notes,
                segments = segments,
                laps = laps,
                exerciseRoute = if(routePermission) route else null,
                plannedExerciseSessionId = plannedExerciseSessionId
              )
              sendRecords.add(exerciseRecord)

              // Calories are read only under the permission and given in kilocalories. A missing
              // value adds no record.
              if (caloriesPermission) {
                val kilocalories = map.getDoubleOrNull("kilocalories")
                if (kilocalories != null) {
                  val calories = ActiveCaloriesBurnedRecord(
                    startTime = start,
                    startZoneOffset = startOffset,
                    endTime = end,
                    endZoneOffset = endOffset,
                    energy = Energy.kilocalories(kilocalories),
                    metadata = metadata
                  )
                  sendRecords.add(calories)
                }
              }

              // Distance is given in kilometers, so 5.2 becomes 5200 m. A missing value adds no
              // record.
              if (distancePermission) {
                val distance = map.getDoubleOrNull("distance")
                if (distance != null) {
                  val distanceRecord = DistanceRecord(
                    startTime = start,
                    startZoneOffset = startOffset,
                    endTime = end,
                    endZoneOffset = endOffset,
                    distance = Length.kilometers(distance),
                    metadata = metadata
                  )
                  sendRecords.add(distanceRecord)
                }
              }
            }

            withContext(NonCancellable) {
              // Same hand-off: sendActivityRecords gets the mixed batch and the Result.
              sendActivityRecords(this@WacHealthConnectPlugin, sendRecords, result)
            }
          } catch (e: IllegalArgumentException) {
            result.error("INVALID_ARGUMENTS", e.message, null)
          } catch (e: Exception) {
            result.error("SEND_ACTIVITY_ERROR", e.message, e.stackTraceToString())
          }
        }
      }
      else -> result.notImplemented()
    }
  }
  /**
   * Builds Metadata from the Dart map by choosing a factory. A non-null id selects the WithId
   * factories; otherwise a clientRecordId selects the client-id factories, with
   * clientRecordVersion defaulting to 0; otherwise the plain factories are used. recordingMethod
   * 1, 2 and 3 pick actively recorded, auto recorded and manual entry, and any other value picks
   * unknown. For example, recordingMethod 3 with only clientRecordId "a" gives manualEntry("a", 0,
   * device).
   */
  private fun createMetadata(metaDataMap: Map<String, Any?>): Metadata {
    val recordingMethod = metaDataMap.getInt("recordingMethod")
    val id = metaDataMap.getStringOrNull("id")
    val clientRecordId = metaDataMap.getStringOrNull("clientRecordId")
    val clientRecordVersion = metaDataMap.getLongOrNull("clientRecordVersion") ?: 0
    // The device map is optional; when it is absent, device stays null.
    val deviceMap = metaDataMap.getMapOrNull("device")
    val device = deviceMap?.let {
      val type = it.getInt("type")
      val manufacturer = it.getStringOrNull("manufacturer")
      val model = it.getStringOrNull("model")
      Device(type = type, manufacturer = manufacturer, model = model)
    }
    return if (id != null) {
      // Recording methods 1 and 2 need a device map. Without one, the !! throws
      // NullPointerException, which callers report through their general error code. Method 3 and
      // unknown methods accept a null device.
      when (recordingMethod) {
        1 -> Metadata.activelyRecordedWithId(id, device!!)
        2 -> Metadata.autoRecordedWithId(id, device!!)
        3 -> Metadata.manualEntryWithId(id, device)
        else -> Metadata.unknownRecordingMethodWithId(id, device)
      }
    }else if(clientRecordId != null) {
      when (recordingMethod) {
        1 -> Metadata.activelyRecorded(
          device!!,
          clientRecordId,
          clientRecordVersion,
        )

        2 -> Metadata.autoRecorded(
          device!!,
          clientRecordId,
          clientRecordVersion,
        )

        3 -> Metadata.manualEntry(
          clientRecordId,
          clientRecordVersion,
          device,
        )

        else -> Metadata.unknownRecordingMethod(
          clientRecordId,
          clientRecordVersion,
          device,
        )
      }
    }else{
      when(recordingMethod){
        1 -> Metadata.activelyRecorded(
          device!!
        )
        2 -> Metadata.autoRecorded(
          device!!
        )
        3 -> Metadata.manualEntry(
          device
        )
        else -> Metadata.unknownRecordingMethod(
          device
        )
      }
    }
  }


  /**
   * Takes the activity and, when it is a ComponentActivity, registers the permission launcher. The
   * launcher's callback grades the granted set against REQUIRED_PERMISSIONS: a set holding only
   * the steps write permission gives PERMISSION_PARTIAL_GRANTED, and an empty set gives
   * PERMISSION_NONE_GRANTED. Other activity types leave the launcher unassigned, so
   * requestPermissions cannot be used with them.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // 1. Activity を取得
    activity = binding.getActivity()

    if (activity is ComponentActivity) {
      val activity = activity as ComponentActivity

      // 2. 権限リクエスト用 Launcher を登録
      requestPermissionLauncher = activity.registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
      ) { grantedPermissions: Set<String> ->
        val status = when {
          grantedPermissions.containsAll(REQUIRED_PERMISSIONS) -> PERMISSION_ALL_GRANTED
          grantedPermissions.any { REQUIRED_PERMISSIONS.contains(it) } -> PERMISSION_PARTIAL_GRANTED
          else -> PERMISSION_NONE_GRANTED
        }
        // The safe call keeps a callback that has no stored request from failing. Clearing the
        // field afterwards stops a later callback from replying to the same Result.
        pendingResult?.success(status)
        pendingResult = null
      }
    } else {
      Log.e(TAG, "Activity is not ComponentActivity, fallback needed")
    }
  }

  /**
   * A launch cancelled while suspended reaches its catch block, because CancellationException is
   * an Exception, and replies with that branch's error code.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
    activityBinding = null
    scope.coroutineContext.cancelChildren()
  }

  /**
   * Restores the binding and activity for the recreated activity and adds this object as activity
   * result listener. It registers a fresh launcher because the previous one was registered with
   * the old activity; a non-ComponentActivity keeps the old launcher.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activityBinding = binding
    activity = activityBinding!!.getActivity()
    activityBinding!!.addActivityResultListener(this)

    val activity = activity as? ComponentActivity ?: return

    requestPermissionLauncher = activity.registerForActivityResult(
      PermissionController.createRequestPermissionResultContract()
    ) { grantedPermissions: Set<String> ->
      val status = when {
        grantedPermissions.containsAll(REQUIRED_PERMISSIONS) -> PERMISSION_ALL_GRANTED
        grantedPermissions.any { REQUIRED_PERMISSIONS.contains(it) } -> PERMISSION_PARTIAL_GRANTED
        else -> PERMISSION_NONE_GRANTED
      }
      pendingResult?.success(status)
      pendingResult = null
    }
  }

  override fun onDetachedFromActivity() {
    activity = null
    activityBinding = null
    scope.coroutineContext.cancelChildren()
  }

  /**
   * Claims only results with request code 1001 and returns true so other listeners do not handle
   * them. It hands the outcome to checkGrantedPermissions; resultCode and data are not read.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if(requestCode == REQUEST_CODE_HEALTH_CONNECT_PERMISSIONS) {
      checkGrantedPermissions()
      return true
    }
    return false
  }
  /**
   * Builds the same contract's intent for REQUIRED_PERMISSIONS and starts it for a result, so the
   * answer comes back through onActivityResult instead of the launcher. Without an activity, or on
   * any Throwable, pendingResult gets PERMISSION_REQUEST_ERROR and is cleared.
   */
  private fun requestHealthConnectPermissions(call: MethodCall) {
    try {
      val contract = PermissionController.createRequestPermissionResultContract()
      if(activity != null) {
        val intent = contract.createIntent(activity!!, REQUIRED_PERMISSIONS)
        activity!!.startActivityForResult(intent, REQUEST_CODE_HEALTH_CONNECT_PERMISSIONS)
      }else{
        pendingResult?.error("PERMISSION_REQUEST_ERROR", "activity is empty", null)
        pendingResult  = null
      }
    }catch(e:Throwable) {
      Log.e(TAG, "Permission request failed", e)

      pendingResult?.error(
        "PERMISSION_REQUEST_ERROR",
        e.message,
        null,
      )
      pendingResult = null
    }
  }
  /**
   * Guards run in order. A missing client or activity answers INTERNAL_ERROR, nothing pending
   * returns quietly, and an activity that is not a LifecycleOwner answers INTERNAL_ERROR.
   * Otherwise the two-argument checkGrantedPermissions is launched in the activity's lifecycle
   * scope with the client and this plugin.
   */
  private fun checkGrantedPermissions() {
    val client = getHealthConnectClient()
    val activity = activity
    if (client == null || activity == null) {
      pendingResult?.error("INTERNAL_ERROR", "Activity is empty.", null)
      pendingResult = null
      return
    }
    if (pendingResult == null) {
      return
    }
    if (activity !is LifecycleOwner) {
      pendingResult?.error("INTERNAL_ERROR", "Activity is not a LifecycleOwner.", null)
      pendingResult = null
      return
    }
    activity.lifecycleScope.launch {
      checkGrantedPermissions(client, this@WacHealthConnectPlugin)
    }
  }

  /**
   * Opens the Health Connect listing in the store app, pinned by setPackage, with extras naming
   * this app as the caller. Without an activity it returns without opening anything, and a missing
   * store app makes startActivity throw ActivityNotFoundException for the caller to report.
   */
  private fun openHealthConnectStore() {
    val act = activity ?: return
    val uri = Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding")

    val intent = Intent(Intent.ACTION_VIEW).apply {
      setPackage("com.android.vending")
      data = uri
      putExtra("overlay", true)
      putExtra("callerId", act.packageName)
    }
    act.startActivity(intent)
  }

  /**
   * Tries three targets in turn. First the Health Connect settings action, if some activity
   * resolves it; then the launch intent of the Health Connect app package; finally this app's own
   * details page in system settings.
   */
  private fun launchHealthConnectApp() {
    val act = activity ?: return
    val settingsIntent = Intent("android.settings.HEALTH_CONNECT_SETTINGS")
    val canResolve = settingsIntent.resolveActivity(act.packageManager) != null
    if (canResolve) {
      act.startActivity(settingsIntent)
    } else {
      val launchIntent = act.packageManager.getLaunchIntentForPackage("com.google.android.apps.healthdata")
      if (launchIntent != null) {
        act.startActivity(launchIntent)
      } else {
        val appSettings = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
          .setData(Uri.parse("package:${act.packageName}"))
        act.startActivity(appSettings)
      }
    }
  }

  /**
   * Maps the library's status to this plugin's own Int values; for example,
   * HealthConnectClient.SDK_UNAVAILABLE becomes SDK_UNAVAILABLE. No context, or a status not
   * mapped here, gives SDK_AVAILABILITY_UNKNOWN.
   */
  private fun getSdkStatus(): Int {

    return applicationContext?.let {
      when(HealthConnectClient.getSdkStatus(it)) {
        HealthConnectClient.SDK_AVAILABLE -> SDK_AVAILABLE
        HealthConnectClient.SDK_UNAVAILABLE -> SDK_UNAVAILABLE
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        else -> SDK_AVAILABILITY_UNKNOWN
      }
    } ?: SDK_AVAILABILITY_UNKNOWN
  }

  /**
   * Grades the granted set against all required permissions. All seven give
   * PERMISSION_ALL_GRANTED, one to six give PERMISSION_PARTIAL_GRANTED, and none, or a missing
   * client, give PERMISSION_NONE_GRANTED. Granted permissions outside the set do not count.
   */
  private suspend fun checkPermissions(): Int {
    val client = getHealthConnectClient() ?: return PERMISSION_NONE_GRANTED
    val granted = client.permissionController.getGrantedPermissions()
    return when {
      granted.containsAll(REQUIRED_PERMISSIONS) -> PERMISSION_ALL_GRANTED
      granted.any { it in REQUIRED_PERMISSIONS } -> PERMISSION_PARTIAL_GRANTED
      else -> PERMISSION_NONE_GRANTED
    }
  }

  /**
   * Answers only all or none: if any one permission in the set is missing, the answer is
   * PERMISSION_NONE_GRANTED. An empty set yields PERMISSION_ALL_GRANTED, because containsAll of
   * nothing is true.
   */
  private suspend fun checkPermissions(permissions: Set<String>): Int {
    val client = getHealthConnectClient() ?: return PERMISSION_NONE_GRANTED
    val granted = client.permissionController.getGrantedPermissions()
    return if (granted.containsAll(permissions)) {
      PERMISSION_ALL_GRANTED
    } else {
      PERMISSION_NONE_GRANTED
    }
  }

  /**
   * Queries the full granted set on every call and tests the one permission; without a client it
   * answers false.
   */
  private suspend fun checkPermission(permission: String): Boolean {
    val client = getHealthConnectClient() ?: return false
    val granted = client.permissionController.getGrantedPermissions()
    return granted.contains(permission)
  }
}
