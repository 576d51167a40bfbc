/*
 * Shows each camera of a CameraResult as a carousel row with a thumbnail, a trimmed name and a
 * play icon, and passes a tapped row's camera to onClick. Binding picks the image by priority:
 * first a decoded Base64 event thumbnail, then a sleep or disabled placeholder URL, then the
 * camera's own thumbnail URL, loaded with Picasso. Each holder remembers the camera last bound to
 * it. Its one click listener, set at creation, therefore reports the row's current camera.
 */
package com.talvatix.streaming

import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class CarouselAdapter(private val result: CameraResult, private val onClick: (Camera) -> Unit) :
    RecyclerView.Adapter<CarouselAdapter.CarouselItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.carousel_item, parent, false)

        return CarouselItemViewHolder(itemView, onClick)
    }

    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
        val camera = result.cameras[position]
        val thumbnail = holder.itemView.findViewById<ImageView>(R.id.carousel_thumbnail_image)
        val name = holder.itemView.findViewById<TextView>(R.id.carousel_text_view)
        val icon = holder.itemView.findViewById<ImageView>(R.id.carousel_play_icon)

        // A recycled row may still show the previous camera's play icon or have its thumbnail
        // load in flight.
        icon.visibility = View.INVISIBLE
        Picasso.get().cancelRequest(thumbnail)

        // An event thumbnail outranks every URL. isNullOrBlank treats null, empty and
        // whitespace-only strings alike as absent.
        if (!camera.encodedEventThumbnail.isNullOrBlank()) {
            val bytes = Base64.decode(camera.encodedEventThumbnail, Base64.DEFAULT)
            thumbnail.setImageBitmap(
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            )
            icon.visibility = View.VISIBLE
        } else {
            // Sleeping or disabled cameras show the shared placeholder image instead of their own thumbnail
            val placeholderUrl = if (camera.mobileIsEnabled && !camera.scheduleAllowsViewing) {
                result.sleepThumbnailImageUrl
            } else if (!camera.mobileIsEnabled) {
                result.disabledThumbnailImageUrl
            } else {
                icon.visibility = View.VISIBLE
                camera.thumbnailUrl
            }

            // A blank URL skips Picasso entirely and leaves no image.
            if (placeholderUrl.isNotBlank()) {
                Picasso.get().load(placeholderUrl).into(thumbnail)
            } else {
                thumbnail.setImageDrawable(null)
            }
        }


        name.text = camera.name.trim()

        // Rebinding changes the camera that the click listener reports, so a recycled row never
        // reports the camera it showed before.
        holder.bind(camera)
    }

    override fun getItemCount() = result.cameras.size

    class CarouselItemViewHolder(view: View, val onClick: (Camera) -> Unit) :
        RecyclerView.ViewHolder(view) {
        /**
         * Null until the first bind, so a tap before binding is ignored.
         */
        private var currentCamera: Camera? = null


        init {
            itemView.setOnClickListener {
                currentCamera?.let {
                    onClick(it)
                }
            }
        }

        fun bind(camera: Camera) {
            currentCamera = camera
        }
    }
}
