/*
 * Runs a four-digit pin pad that unlocks the app, sets a new pin, changes the pin after checking
 * the current one, or turns the pin lock off. The requested Flow arrives as an intent extra and
 * picks the starting FlowState. Each digit tap goes through PinClickListener, which acts on the
 * fourth digit by finishing, moving to the next state or resetting the entry. The typed digits,
 * the state and a pending new pin live in fields and are saved in the instance bundle, so a
 * rotation keeps the progress.
 */
package com.fenrilix.clouddrive.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.settings.AppSettings
import app.ui.BaseActivity
import app.ui.CancelClickListener
import com.fenrilix.clouddrive.service.PincodeLockCallbacks
import com.fenrilix.procloud.R
import java.nio.charset.Charset
import javax.crypto.Cipher

class PincodeActivity : BaseActivity() {
	/**
	 * Steps within a flow: CHANGE goes DEACTIVATE, ENTER_NEW, ENTER_NEW_AGAIN, while ACTIVATE
	 * starts at ENTER_NEW.
	 */
	private enum class FlowState {
		UNLOCK,
		DEACTIVATE,
		ENTER_NEW,
		ENTER_NEW_AGAIN,
	}

	enum class Flow {
		UNLOCK,
		// unlock flow
		ACTIVATE,
		// activate pin flow
		DEACTIVATE,
		// deactivate pin flow
		CHANGE // change pin flow
	}

	private inner class PinClickListener() : View.OnClickListener {
		override fun onClick(view: View) {
			// Each digit button carries its digit 0 to 9 as its tag, set in onCreate from its
			// index in digitButtonIds.
			val n = view.tag as Int
			val digits = enteredPincode.length
			// The circle at the current count is lit before the digit is appended. For example,
			// with digits at 2 the third circle lights and the entry grows to three digits.
			if (digits < 4) {
				circleImageViews[digits].setImageLevel(1)
				enteredPincode += n
				// digits is the count before this tap, so 3 means this tap added the fourth digit
				// and the pin is judged now.
				if (digits == 3) {
					val pincode = enteredPincode
					val settings = AppSettings.instance

					when(flowState) {
						PincodeActivity.FlowState.UNLOCK -> {
							if (pincode == settings.pincode){
								// Reports result code 3 to the caller before closing.
								setResult(3)
								finish()
							}
							else
								showWrongPin()
						}
						PincodeActivity.FlowState.DEACTIVATE -> {
							if (pincode == settings.pincode){
								// DEACTIVATE and CHANGE share this state; only DEACTIVATE clears
								// the flag and exits, while CHANGE goes on to ask for a new pin.
								if (flow == Flow.DEACTIVATE){
									settings.userSettings.edit()
											.putBoolean("PIN_IS_ACTIVE", false)
											.apply()
									finish()
								}
								else
									setFlowState(PincodeActivity.FlowState.ENTER_NEW)
							}
							else
								showWrongPin()
						}
						PincodeActivity.FlowState.ENTER_NEW -> {
							// Kept until the second entry. A mismatch calls showWrongPin, which
							// stays in ENTER_NEW_AGAIN, so this first pin remains the one to
							// match.
							newPincode = pincode
							setFlowState(PincodeActivity.FlowState.ENTER_NEW_AGAIN)
						}
						PincodeActivity.FlowState.ENTER_NEW_AGAIN -> {
							if (pincode == newPincode){
								settings.userSettings.edit()
										.putBoolean("PIN_IS_ACTIVE", true)
										.apply()
								val editor = settings.userSettings.edit()
								// the pincode is stored AES encrypted and Base64 encoded
								val encodedPincode = try {
									val bytes = pincode.toByteArray(Charset.forName("utf-8"))
									val key = AppSettings.instance.secretKey
									val iv = AppSettings.instance.ivSpec
									val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
									cipher.init(Cipher.ENCRYPT_MODE, key, iv)
									Base64.encodeToString(cipher.doFinal(bytes), Base64.DEFAULT)
								} catch (e: Exception) {
									throw RuntimeException(e)
								}
								editor.putString("PINCODE", encodedPincode)
										.apply()
								Toast.makeText(this@PincodeActivity,
										R.string.new_pin_code_saved, Toast.LENGTH_SHORT).show()
								finish()
							}
							else
								showWrongPin()
						}
					}
				}
			}
			else {
				// When four digits are already held, the tap starts a fresh entry with this digit:
				// the first circle is lit and the other three are cleared.
				enteredPincode = n.toString()
				circleImageViews[0].setImageLevel(1)
				var i = 1
				while (i < 4) {
					circleImageViews[i].setImageLevel(0)
					i++
				}
			}
		}
	}

	/**
	 * This runs on every exit, including cancel and back. The service calls are skipped when no
	 * PincodeLockCallbacks instance exists.
	 */
	override fun finish() {
		super.finish()
		val service = PincodeLockCallbacks.instance
		service?.run {
			recordPauseTime()
			reregisterCallbacks()
		}
	}

	override fun onBackPressed() {
		// In the unlock flow back does nothing, so the screen closes only after a correct pin.
		if (flow != Flow.UNLOCK)
			super.onBackPressed()
	}

	public override fun onCreate(savedInstanceState: Bundle?) {
		// getColor and the light status bar flag need API 23, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			window.statusBarColor = getColor(R.color.coolGray100)
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		}

		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_pincode)
		// The flow comes from the extra put by createIntent; without an intent it keeps its UNLOCK
		// default.
		intent?.run { flow = getSerializableExtra("ACTIVITY_FLOW") as Flow }

		// A restored bundle takes precedence over the flow's starting state, so a rotation
		// mid-entry keeps the digits, the step and any first new pin.
		if (savedInstanceState != null) {
			enteredPincode = savedInstanceState.getString("ENTERED_PINCODE")!!
			flowState = savedInstanceState.getSerializable("ACTIVITY_STATE")
					as PincodeActivity.FlowState
			newPincode = savedInstanceState.getString("NEW_PINCODE")
		} else {
			// initialize activity
			flowState = when(flow) {
				Flow.UNLOCK -> PincodeActivity.FlowState.UNLOCK
				Flow.ACTIVATE -> PincodeActivity.FlowState.ENTER_NEW
				Flow.CHANGE, Flow.DEACTIVATE -> PincodeActivity.FlowState.DEACTIVATE
			}
		}

		hintTextView = findViewById(R.id.hintTextView)
		hintTextView.setText(hintResource(flowState))
		circleImageViews = arrayOf(
				findViewById(R.id.circleOneImageView),
				findViewById(R.id.circleTwoImageView),
				findViewById(R.id.circleThreeImageView),
				findViewById(R.id.circleFourImageView))

		cancelButton = findViewById(R.id.cancelButton)

		// Relights one circle per restored digit; with zero digits the range 0..-1 is empty.
		val digits = enteredPincode!!.length
		for (i in 0..digits - 1) {
			circleImageViews!![i].setImageLevel(1)
		}

		// The loop index becomes the digit, so digitButtonIds must stay ordered zero to nine.
		for (i in digitButtonIds.indices) {
			val v = findViewById<TextView>(digitButtonIds[i])
			v.setOnClickListener(clickListener)
			v.tag = i
		}
		val passcodeTextView = findViewById<TextView>(R.id.pincodeTextView)
		if (flow == Flow.UNLOCK) {
			passcodeTextView.visibility = View.INVISIBLE
			cancelButton.visibility = View.GONE
		}
		else {
			cancelButton.setOnClickListener(CancelClickListener(this))
			passcodeTextView.visibility = View.VISIBLE
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putString("ENTERED_PINCODE", enteredPincode)
		outState.putSerializable("ACTIVITY_STATE", flowState)
		// Written only once a first new pin exists; on restore getString then returns null.
		newPincode?.run { outState.putString("NEW_PINCODE", newPincode) }
	}

	@Suppress("PLUGIN_WARNING")
	private fun setFlowState(newState: FlowState) {
		// Changing state also clears the typed digits and circles, so each step starts with an
		// empty entry.
		flowState = newState
		hintTextView.setText(hintResource(newState))
		resetCircles()
	}

	@Suppress("PLUGIN_WARNING")
	private fun resetCircles() {
		enteredPincode = ""
		for (i in 0..4-1) {
			circleImageViews[i].setImageLevel(0)
		}
	}

	@Suppress("PLUGIN_WARNING")
	private fun showWrongPin() {
		resetCircles()
		Toast.makeText(this@PincodeActivity, R.string.wrong_pin_code_try_again,
				Toast.LENGTH_SHORT).show()

	}

	private val digitButtonIds = intArrayOf(R.id.zeroButtonTextView, R.id.oneButtonTextView, R.id.twoButtonTextView,
			R.id.threeButtonTextView, R.id.fourButtonTextView, R.id.fiveButtonTextView, R.id.sixButtonTextView,
			R.id.sevenButtonTextView, R.id.eightButtonTextView, R.id.nineButtonTextView)

	private lateinit var circleImageViews: Array<ImageView>
	private lateinit var hintTextView: TextView
	private lateinit var cancelButton: Button
	private var newPincode: String? = null
	private var flow: Flow = Flow.UNLOCK
	private var flowState = FlowState.UNLOCK
	private var enteredPincode = ""

	private val clickListener = PinClickListener()

	companion object {
		private fun hintResource(state: FlowState): Int {
			return when (state) {
				PincodeActivity.FlowState.UNLOCK -> R.string.enter_pincode
				PincodeActivity.FlowState.DEACTIVATE -> R.string.enter_current_pincode_to_deactivate
				PincodeActivity.FlowState.ENTER_NEW -> R.string.enter_new_pincode
				PincodeActivity.FlowState.ENTER_NEW_AGAIN -> R.string.enter_new_pincode_again
			}
		}

		// onCreate reads the flow from the ACTIVITY_FLOW extra, so the activity should be started
		// with this intent.
		fun createIntent(context: Context, flow: PincodeActivity.Flow): Intent {
			val intent = Intent(context, PincodeActivity::class.java)
			intent.putExtra("ACTIVITY_FLOW", flow)
			return intent
		}
	}
}
