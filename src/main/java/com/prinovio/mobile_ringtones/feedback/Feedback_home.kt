/*
 * Shows four feedback choices, each with an icon taken by position from Icons, and routes a tap to
 * its action. The first choice opens this app's store listing through launchMarket; the other
 * three start Feedback_options with that choice's icon and a feedback type string, then close this
 * screen. The container fades in at creation only if the Animation flag is already true by then.
 */
package com.prinovio.mobile_ringtones.feedback

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.prinovio.mobile_ringtones.R

class Feedback_home : AppCompatActivity (), View.OnClickListener {

    /**
     * Starts false, so unless setAnimation sets it beforehand, onCreate skips the fade-in and only
     * then sets it to true.
     */
    private var Animation=false

    lateinit  var  Container_view: RelativeLayout

    private var mCallback: OnFeedbackOptionListener? = null

    internal fun setAnimation(animation: Boolean) {
        Animation = animation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_feedback_home)

        Container_view=findViewById(R.id.Container_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        LocaleHelper.onCreate(this)

        //icons on each option button
        findViewById<ImageView>(R.id.feedback_option1_icon).setImageResource(Icons[0])
        findViewById<ImageView>(R.id.feedback_option2_icon).setImageResource(Icons[1])
        findViewById<ImageView>(R.id.feedback_option3_icon).setImageResource(Icons[2])
        findViewById<ImageView>(R.id.feedback_option4_icon).setImageResource(Icons[3])

        //linster for click at each option button
        findViewById<LinearLayout>(R.id.feedback_option1).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.feedback_option2).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.feedback_option3).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.feedback_option4).setOnClickListener(this)


        if (Animation) {
            //animation
            val fadeIn = android.view.animation.AlphaAnimation(

                0.0f, 1.0f

            )

            fadeIn.duration = 1000

            val animation = android.view.animation.AnimationSet(true)

            animation.addAnimation(fadeIn)

            Container_view.animation = animation
        } else {
            Animation = true
        }


    }



    override fun onClick(v: View) {

        // Each option n sends Icons[n-1], so option3 sends Icons[2] with type "Bug"; an id
        // matching none of the four does nothing.
        if(v.id == R.id.feedback_option1){
            launchMarket(this)
        }
        else if(v.id == R.id.feedback_option2){
            startActivity(Intent(this, Feedback_options::class.java).putExtra("icon",Icons[1]).putExtra("feedback_type","dislike"))
			// Finishing removes this screen from the back stack, so Back from Feedback_options
			// does not return here.
			finish()
        }
        else if(v.id == R.id.feedback_option3){
            startActivity(Intent(this, Feedback_options::class.java).putExtra("icon",Icons[2]).putExtra("feedback_type","Bug"))
			finish()
        }
        else if(v.id == R.id.feedback_option4){
            startActivity(Intent(this, Feedback_options::class.java).putExtra("icon",Icons[3]).putExtra("feedback_type","new idea"))
			finish()
        }

    }

    //open market
    fun launchMarket(activity: FragmentActivity?) {
        // Builds a market scheme URI from this app's own package name; a null activity throws at
        // the !! before any intent exists.
        val uri = Uri.parse("market://details?id=" + activity!!.applicationContext.packageName)

        val intent = Intent(Intent.ACTION_VIEW, uri)

        // If no installed app handles the market scheme, startActivity throws
        // ActivityNotFoundException, which is caught and shown as a long toast.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, " unable to find market app", Toast.LENGTH_LONG).show()
        }

    }




    /**
     * Order matters, because indexes 0 to 3 pair with options 1 to 4.
     */
    companion object {

        //icons
        private val Icons = intArrayOf(
            R.drawable.feedback_ic1, R.drawable.feedback_ic2, R.drawable.feedback_ic3, R.drawable.feedback_ic4)
    }

}
