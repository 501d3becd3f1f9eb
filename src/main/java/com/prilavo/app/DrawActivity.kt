/*
 * Shows a finger-drawing pad above an editable equation field. The recognise button hands the
 * pad's bitmap to SnapActivity2.sendToMathpix on a worker thread and puts the returned text, or
 * "Error: " and the exception message, into the field. The solve button sends whatever the field
 * holds on to SolveActivity, together with the typeOfSolution taken from the starting intent. The
 * loader card and spinner stay visible from the recognise click until one of those two texts is
 * shown.
 */
package com.prilavo.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.github.ybq.android.spinkit.SpinKitView

class DrawActivity : AppCompatActivity() {

    lateinit var draw_pad: DrawPad
    lateinit var snapped_value_txt: EditText
    lateinit var loaderCardView: CardView
    lateinit var spin_kit: SpinKitView
    lateinit var recognise_btn: Button
    lateinit var solve_btn: Button

    /**
     * Read once in onCreate and passed on unchanged; it stays null when the starting intent has no
     * such extra, and then null is what SolveActivity receives.
     */
    var typeOfSolution: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draw)

        loaderCardView = findViewById(R.id.loaderCardView)
        spin_kit = findViewById(R.id.spin_kit)
        draw_pad = findViewById(R.id.draw_pad)

        snapped_value_txt = findViewById(R.id.snapped_value_txt)
        // Read as a CharSequence extra, and a String put by the caller also qualifies; the
        // equation is prefilled so the user can draw a correction or solve it as is.
        snapped_value_txt.setText(intent.getCharSequenceExtra("equationToSolve"))
        typeOfSolution = intent.getStringExtra("typeOfSolution")

        recognise_btn = findViewById(R.id.recognise_btn)
        recognise_btn.setOnClickListener {
            loaderCardView.visibility = View.VISIBLE
            spin_kit.visibility = View.VISIBLE
            // The bitmap reference is taken on the main thread before the worker starts. DrawPad
            // swaps in a new bitmap on each size change, but the worker keeps the one captured
            // here.
            val drawing = draw_pad.bitmap

            // As in SnapActivity2, the upload runs off the main thread and views are only touched
            // inside runOnUiThread.
            Thread {
                try {
                    val recognised = SnapActivity2.sendToMathpix(drawing)
                    runOnUiThread {
                        snapped_value_txt.setText(recognised)
                        loaderCardView.visibility = View.GONE
                        spin_kit.visibility = View.GONE
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    runOnUiThread {
                        snapped_value_txt.setText("Error: ${exception.message}")
                        loaderCardView.visibility = View.GONE
                        spin_kit.visibility = View.GONE
                    }
                }
            }.start()
        }

        solve_btn = findViewById(R.id.solve_btn)
        solve_btn.setOnClickListener {
            val intent = Intent(this, SolveActivity::class.java)
            val s = snapped_value_txt.text.toString()
            intent.putExtra("equationToSolve", s)
            intent.putExtra("typeOfSolution", typeOfSolution)
            startActivity(intent)
            Log.d("equation:", s)
        }
    }
}
