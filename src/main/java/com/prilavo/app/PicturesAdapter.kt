/*
 * Shows a list of picture URLs in a RecyclerView, inflating pictures_layout for each row and
 * loading the image with Picasso. The adapter keeps a reference to the list it was given, so
 * callers that change that list must notify the adapter.
 */
package com.prilavo.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.util.ArrayList

class PicturesAdapter(val pictureList:ArrayList<Pictures>):RecyclerView.Adapter<PicturesAdapter.ViewHolder>() {

    var row_index = -1
    inner class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){


        init {
            itemView.setOnClickListener {
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PicturesAdapter.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.pictures_layout,parent,false)


        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return pictureList.size
    }

    /**
     * Each time a row is bound, Picasso fetches the URL at that position into result_picture.
     */
    override fun onBindViewHolder(holder: PicturesAdapter.ViewHolder, position: Int) {
        val item = pictureList[position]

       Picasso.with(holder.itemView.context).load(item.pictureUrl).into(holder.itemView.findViewById<ImageView>(R.id.result_picture))
        holder.itemView.setOnClickListener {
        }
    }
}
