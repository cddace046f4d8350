/*
 * Collects a title and summary for one feedback entry and writes them, with the feedback type from
 * the launching intent, as a new child of the reference from FirebaseUtil.getFeedbacksRef().
 * onCreate reads the icon and type extras and fades the form in over 1500 ms. A tap on the post
 * button checks both fields. Only when both are non-empty does it push a new key and write the
 * entry, closing the screen once the write succeeds or fails.
 */
package com.prinovio.mobile_ringtones.feedback

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.database.DatabaseReference
import com.prinovio.mobile_ringtones.R
import com.prinovio.mobile_ringtones.cutter.FirebaseUtil

class Feedback_options : AppCompatActivity(), View.OnClickListener {

    /**
     * Null when the launching intent has no "feedback_type" extra, and it is written into the
     * entry as given.
     */
    var feedback_type: String? = ""

    lateinit var feedback_option_icon:ImageView
    lateinit var feedback_buttonPost:Button
    lateinit var editTextTitle:EditText
    lateinit var editTextSummery:EditText



    lateinit  var  Container_view: LinearLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_feedback_options)

        Container_view=findViewById(R.id.Container_view)
        editTextSummery=findViewById(R.id.editTextSummery)
        editTextTitle=findViewById(R.id.editTextTitle)
        feedback_buttonPost=findViewById(R.id.feedback_buttonPost)
        feedback_option_icon=findViewById(R.id.feedback_option_icon)



        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        LocaleHelper.onCreate(this)

        // Falls back to 0 when no "icon" extra is present.
        val iconid=intent.getIntExtra("icon",0)
        feedback_type=intent.getStringExtra("feedback_type")

        //on click on post button
        feedback_buttonPost.setOnClickListener(this)

        feedback_option_icon.setImageResource(iconid)

        //animation
        val fadeIn = android.view.animation.AlphaAnimation(

            0.0f, 1.0f

        )

        fadeIn.duration = 1500

        val animation = android.view.animation.AnimationSet(true)

        animation.addAnimation(fadeIn)

        Container_view.startAnimation(animation)

    }

    /**
     * Only the post button has this listener, so the view argument is never inspected.
     */
    override fun onClick(view: View) {
        val messagedata=editTextSummery.text.toString()
        val titledata=editTextTitle.text.toString()


        // Matching the empty pattern is true only for an empty string, so a title of spaces
        // passes. The title is checked before the summary, so at most one toast shows per tap.
        if(titledata.matches("".toRegex())) {
            Toast.makeText(this, getString(R.string.feedback_options_title_nodata_toast), Toast.LENGTH_SHORT).show()
        }
        else if(messagedata.matches("".toRegex())){
            Toast.makeText(this, getString(R.string.feedback_options_summery_nodata_toast), Toast.LENGTH_SHORT).show()
        }
        else {


            // push() creates a child with a fresh generated key, and setValue writes the
            // three-field map under that key, so each post adds a new entry instead of overwriting
            // an earlier one.
            val messagesRef =
            FirebaseUtil.getFeedbacksRef()
                //create reference
                val message: DatabaseReference = messagesRef.push()

                //get reference key
                val MessageId = message.key

                //create dictionary
                val data: MutableMap<String?, Any> = HashMap()

                // data
                val feedback = java.util.HashMap<String, String?>()
                feedback["Title"] = titledata
                feedback["message"] = messagedata
                feedback["feedback_type"] = feedback_type

                //putting data of reference to dictionary
                data[MessageId] = feedback


                //uploading to firebase
                messagesRef.child(MessageId!!).setValue(feedback).addOnFailureListener { e ->
                    //failure message
                    Toast.makeText(
                        this@Feedback_options,
                        "There is some issue :-" + e.toString(),
                        Toast.LENGTH_LONG
                    ).show()
                    // Both listeners call finish after the asynchronous write completes, so the
                    // form stays open until the database answers either way.
                    finish()
                }
                    .addOnSuccessListener {
                        //success message
                        Toast.makeText(this@Feedback_options, "Thanks for feedback", Toast.LENGTH_LONG).show()
                        finish()
                    }


        }
    }


}
