package com.miberen.mapapp

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows one photo ("photo_uri") whole, under the title "title". The thumbnail "thumb_fpath", when
 * given, stands in for the photo until the photo is loaded over it.
 */
class ViewPhotoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")

        val frame = FrameLayout(this)
        frame.id = R.id.content_frame
        frame.setBackgroundColor(Color.BLACK)
        intent.getStringExtra("thumb_fpath")?.let { BitmapFactory.decodeFile(it) }?.let {
            frame.background = BitmapDrawable(resources, it)
        }
        setContentView(frame)

        if (savedInstanceState == null) {
            val frag = PhotoFragment()
            frag.arguments = Bundle().also { it.putString("photo_uri", intent.getStringExtra("photo_uri")) }
            frag.setScaleType(ImageView.ScaleType.FIT_CENTER)
            supportFragmentManager.beginTransaction().add(R.id.content_frame, frag, "frag_photo").commit()
        }
    }
}
