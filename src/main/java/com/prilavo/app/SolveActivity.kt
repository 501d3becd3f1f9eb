/*
 * Shows the solution images for an equation passed in the launching intent, fetched from the
 * Wolfram|Alpha query API as JSON. onCreate fills the editable text and both lists, then
 * callWolfram runs one of two request variants on a worker thread. Each variant parses the reply
 * with Klaxon, sorts every subpod image into the graph or solution list by its titles, and posts
 * list changes to the UI thread. The first graph URL, the first solution URL and the first
 * "Results" plaintext are written to the "snaps" preferences under keys suffixed with the snap
 * index read at creation. The flags guarding those writes are never reset, so recalculating only
 * appends images.
 */
package com.prilavo.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beust.klaxon.Klaxon
import com.github.ybq.android.spinkit.SpinKitView
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.FutureTask
import javax.net.ssl.HttpsURLConnection

class SolveActivity : AppCompatActivity() {
    lateinit var recalculate_btn: TextView
    lateinit var snapped_value_txt: EditText
    lateinit var edit_snapped_btn: ImageView
    lateinit var solutions_recyclerview: RecyclerView
    lateinit var graph_recyclerview: RecyclerView
    lateinit var solutionsAdapter: PicturesAdapter
    lateinit var loaderCardView: CardView
    lateinit var spin_kit: SpinKitView

    /**
     * Backing lists for the two adapters; they are only changed inside runOnUiThread blocks and
     * are never cleared, so each recalculation appends after the earlier images.
     */
    val solutions = ArrayList<Pictures>()
    val graphs = ArrayList<Pictures>()
    lateinit var graphsAdapter: PicturesAdapter
    var typeOfSolution = "plot"

    /**
     * Hold the first answer plaintext, graph URL and solution URL found; each is set at most once
     * per activity, guarded by the flags declared after sendToWolfram, and mirrored into the
     * "snaps" preferences.
     */
    var retreivedAnswer:String=""
    var retreivedGraph:String=""
    var retreivedEquation:String=""

    /**
     * Every key this activity writes uses snappedNumber+1: a stored "3" gives snappedGraph4,
     * snappedEquation4 and snappedAnswer4, and saveSnapps sets numberOfSnaps to "4".
     */
    var snappedNumber:Int=0

    var snappedSaved:Boolean=false
    /**
     * Keeps the trim of the first two solution images in callWolfram to at most once per activity.
     */
    var removedFirstPics: Boolean=false


    override fun onCreate(savedInstanceState: Bundle?) {

            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_solve)
            loaderCardView = findViewById(R.id.loaderCardView)
            spin_kit = findViewById(R.id.spin_kit)
            val snapsPref = getSharedPreferences("snaps", Context.MODE_PRIVATE)
            // The count is kept as a string; a missing key falls back to "0", so the first snap
            // uses index 1.
            val storedNumberOfSnaps: String? = snapsPref.getString("numberOfSnaps", "0")
            if (storedNumberOfSnaps != null) { snappedNumber=storedNumberOfSnaps.toInt() }
            snapped_value_txt = findViewById(R.id.snapped_value_txt)
            val equationToSolve = intent.getStringExtra("equationToSolve")
            // callWolfram reads this property; without the extra it stays "plot".
            typeOfSolution = intent.getStringExtra("typeOfSolution") ?: typeOfSolution
            snapped_value_txt.setText(equationToSolve)
            solutions_recyclerview = findViewById(R.id.solutions_recyclerview)
            solutions_recyclerview.layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
            graph_recyclerview = findViewById(R.id.graphs_recyclerview)
            graph_recyclerview.layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)

            solutionsAdapter = PicturesAdapter(solutions)
            graphsAdapter = PicturesAdapter(graphs)
            solutions_recyclerview.adapter = solutionsAdapter
            graph_recyclerview.adapter = graphsAdapter

            recalculate_btn = findViewById(R.id.recalculateBtn)

            // Recalculate sends whatever the text field holds now, so edits made by hand are
            // queried; the loader shown here is hidden when callWolfram's UI block runs.
            recalculate_btn.setOnClickListener {

                loaderCardView.visibility = View.VISIBLE
                spin_kit.visibility = View.VISIBLE
                callWolfram()

            }

            edit_snapped_btn = findViewById(R.id.edit_snapped_btn)

            // The first request starts only after the adapters and loader views are assigned,
            // because the worker's posted blocks use all of them.
            callWolfram()


        }


    fun callWolfram() {
        // Network I/O runs off the main thread; view and list changes are posted back with
        // runOnUiThread.
        Thread {
            try {
                // The plot variant runs unless the extra asked for "stepbystep". Both variants report
                // failures as return values, which are toasted; any other exception is toasted below.
                val reply = if(typeOfSolution == "stepbystep") {sendToWolfram()} else {sendToWolframPlot()}
                // Posted from the same worker after the variant's own add blocks, so the main
                // looper runs those first and the lists already hold the new images here.
                runOnUiThread {
                    // Any reply without the "Error" prefix, such as "latex", counts as success.
                    if (reply.startsWith("Error")) Toast.makeText(this, reply, Toast.LENGTH_SHORT).show()
                    // Drop the first two solution images only once
                    if(solutions.size>2 && !removedFirstPics){solutions.removeFirst();solutions.removeFirst();removedFirstPics=true}
                    // Example of the trim above: a first reply with five solution images leaves
                    // three. A reply with only two keeps both and leaves the flag false, so a
                    // later recalculation reaching four would drop the first reply's two.
                    loaderCardView.visibility = View.GONE
                    spin_kit.visibility = View.GONE
                    solutionsAdapter.notifyDataSetChanged()
                    graphsAdapter.notifyDataSetChanged()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    loaderCardView.visibility = View.GONE
                    spin_kit.visibility = View.GONE
                    Toast.makeText(this, "Error: The answer could not be read", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Step-by-step variant: opens a blocking connection and waits on the UI thread, so callWolfram
     * runs it on its worker.
     */
    fun sendToWolfram(): String {
        // The text is read on the UI thread, and this worker waits for it.
        val readEquation = FutureTask {
            // Encoding keeps operators intact in the query string: "x+1=2" becomes "x%2B1%3D2".
            URLEncoder.encode(snapped_value_txt.text.toString(), "utf-8")}
        runOnUiThread(readEquation)
        val solveEquation = readEquation.get()
        try {
            var response: String = ""
            // The input is "solve " followed by the encoded text, and output=JSON selects the
            // format Klaxon parses below.
            val url =
                URL("https://api.wolframalpha.com/v2/query?appid=YOUR_WOLFRAM_APP_ID&input=solve+$solveEquation&podstate=Result__Step-by-step%20solution&output=JSON")
            val conn = url.openConnection() as HttpsURLConnection
            // For a 404 or 410 status this getter throws FileNotFoundException, which lands in the
            // first catch; that catch must stay ahead of its superclass IOException.
            val inputStream = conn.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            // Lines are joined without separators, which JSON does not need.
            while (true) {
                val line = reader.readLine() ?: break
                response += line
                Log.d("xxxx", line)
            }
            reader.close()

            val klaxon = Klaxon()
            // parse returns null for input it cannot map; the cast then throws, and callWolfram's
            // generic catch reports it.
            val parsedResult: QueryPlot =
                klaxon.parse<QueryPlot>(response.reader()) as QueryPlot


            Log.d("Num Pods",parsedResult.queryresult.numpods.toString())
            // Loop bounds come from the parsed list sizes rather than the reported numpods, so
            // indexing stays inside the pods actually present.
            val numPods = parsedResult.queryresult.pods.size
            Log.d("podscoun", numPods.toString())
            for (podIndex in 0 until numPods) {
                val numSubpods = parsedResult.queryresult.pods[podIndex].subpods.size

                for (subpodIndex in 0 until numSubpods) {
                    val imgurl = parsedResult.queryresult.pods[podIndex].subpods[subpodIndex].img.src
                    val podTitle = parsedResult.queryresult.pods[podIndex].title
                    val subpodTitle = parsedResult.queryresult.pods[podIndex].subpods[subpodIndex].title

                    // Titles containing "Plot", "Graph" or "Number line" (case-sensitive) send the
                    // image to the graph list; the first such URL is saved as snappedGraph<n>.
                    if (podTitle.contains("Plot")||subpodTitle.contains("Plot")||podTitle.contains("Graph")||subpodTitle.contains("Graph")||(podTitle.contains("Number line")||subpodTitle.contains("Number line"))){ runOnUiThread { graphs.add(Pictures(imgurl)); graphsAdapter.notifyDataSetChanged() }; if(!graphRetreived){ retreivedGraph=imgurl; val pref = getSharedPreferences("snaps", Context.MODE_PRIVATE)
                        val editor =pref.edit()
                        editor.putString("snappedGraph"+(snappedNumber+1), retreivedGraph)
                        editor.apply()
                        graphRetreived=true} }
                    else { runOnUiThread { solutions.add(Pictures(imgurl)); solutionsAdapter.notifyDataSetChanged() }; if(!equationRetreived){saveSnapps(); retreivedEquation=imgurl; val pref = getSharedPreferences("snaps", Context.MODE_PRIVATE)
                        val editor =pref.edit()
                        editor.putString("snappedEquation"+(snappedNumber+1), retreivedEquation)
                        editor.apply()
                        equationRetreived=true} }
                    // This check is separate from the graph/solution split, so a "Results" subpod
                    // is still shown as an image while its plaintext becomes the saved answer.
                    if(podTitle.contains("Results") || subpodTitle.contains("Results") ){if(!answerRetreived){ retreivedAnswer=parsedResult.queryresult.pods[podIndex].subpods[subpodIndex].plaintext; Log.d("The answer", retreivedAnswer); val pref = getSharedPreferences("snaps", Context.MODE_PRIVATE)
                        val editor =pref.edit()
                        editor.putString("snappedAnswer"+(snappedNumber+1), retreivedAnswer)
                        editor.apply(); Log.d("The answer", retreivedAnswer); answerRetreived=true; }}
                }
            }

            // callWolfram only tests for an "Error" prefix, so this value just marks success.
            return "latex"
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return "Error: Image file does not exist"
        } catch (e: IOException) {
            e.printStackTrace()
            return "Error: Server connection error"
        }
    }

    /**
     * Set on the first graph, solution and answer of this activity and never cleared, so a
     * recalculation saves nothing new under the same index.
     */
    var equationRetreived:Boolean=false
    var answerRetreived:Boolean=false
    var graphRetreived:Boolean=false

    /**
     * Sends the same query and walks the pods like sendToWolfram, but reads the text field
     * directly instead of through a FutureTask.
     */
    fun sendToWolframPlot():String{
        loaderCardView.visibility = View.VISIBLE
        spin_kit.visibility = View.VISIBLE

        val solveEquation =
            URLEncoder.encode(snapped_value_txt.text.toString(), "utf-8")

        try {
            var response: String = ""
            val url =
                URL("https://api.wolframalpha.com/v2/query?appid=YOUR_WOLFRAM_APP_ID&input=solve+$solveEquation&podstate=Result__Step-by-step%20solution&output=JSON")
            val conn = url.openConnection() as HttpsURLConnection
            val inputStream = conn.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            while (true) {
                val line = reader.readLine() ?: break
                response += line
                Log.d("xxxx", line)
            }
            reader.close()

            val klaxon = Klaxon()
            val parsedResult: QueryPlot =
                klaxon.parse<QueryPlot>(response.reader()) as QueryPlot


            Log.d("Num Pods",parsedResult.queryresult.numpods.toString())
            val numPods = parsedResult.queryresult.pods.size
            Log.d("podscoun", numPods.toString())
            for (podIndex in 0 until numPods) {
                val numSubpods = parsedResult.queryresult.pods[podIndex].subpods.size

                for (subpodIndex in 0 until numSubpods) {
                    val imgurl = parsedResult.queryresult.pods[podIndex].subpods[subpodIndex].img.src
                    val podTitle = parsedResult.queryresult.pods[podIndex].title
                    val subpodTitle = parsedResult.queryresult.pods[podIndex].subpods[subpodIndex].title

                    if (podTitle.contains("Plot")||subpodTitle.contains("Plot")||podTitle.contains("Graph")||subpodTitle.contains("Graph")||(podTitle.contains("Number line")||subpodTitle.contains("Number line"))){ runOnUiThread { graphs.add(Pictures(imgurl)); graphsAdapter.notifyDataSetChanged() }; if(!graphRetreived){ retreivedGraph=imgurl; val pref = getSharedPreferences("snaps", Context.MODE_PRIVATE)
                        val editor =pref.edit()
                        editor.putString("snappedGraph"+(snappedNumber+1), retreivedGraph)
                        editor.apply()
                        graphRetreived=true} }
                    else { if(!equationRetreived){saveSnapps();retreivedEquation=imgurl; val pref = getSharedPreferences("snaps", Context.MODE_PRIVATE)
                        val editor =pref.edit()
                        editor.putString("snappedEquation"+(snappedNumber+1), retreivedEquation)
                        editor.apply()
                        equationRetreived=true}
                        runOnUiThread { solutions.add(Pictures(imgurl)); solutionsAdapter.notifyDataSetChanged() } }
                    // As in sendToWolfram, the first "Results" plaintext is saved whichever list
                    // its image went to.
                    if(podTitle.contains("Results") || subpodTitle.contains("Results") ){if(!answerRetreived){ retreivedAnswer=parsedResult.queryresult.pods[podIndex].subpods[subpodIndex].plaintext; val pref = getSharedPreferences("snaps", Context.MODE_PRIVATE)
                        val editor =pref.edit()
                        editor.putString("snappedAnswer"+(snappedNumber+1), retreivedAnswer)
                        editor.apply(); Log.d("The answer", retreivedAnswer); answerRetreived=true; }}
                }
            }

            // Only the "Error" prefix is checked by callWolfram.
            return "latex"
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return "Error: Image file does not exist"
        } catch (e: IOException) {
            e.printStackTrace()
            return "Error: Server connection error"
        }
    }

    /**
     * Stores snappedNumber+1 as the new count without changing snappedNumber, so repeated calls
     * within one activity write the same value.
     */
    fun saveSnapps(){

        val pref = getSharedPreferences("snaps", Context.MODE_PRIVATE)
        val editor =pref.edit()
        editor.putString("numberOfSnaps", (snappedNumber+1).toString())
        editor.apply()

    }


}
