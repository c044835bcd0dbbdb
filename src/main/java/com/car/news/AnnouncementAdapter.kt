/*
 * Binds a list of announcements to RecyclerView rows. onCreateViewHolder inflates
 * item_announcement, ViewHolder finds the child views once, and onBindViewHolder fills them from
 * the announcement at that position. Tapping a row opens AnnouncementDetailActivity with only the
 * id, and that screen loads the rest itself.
 */
package com.car.news

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load

class AnnouncementAdapter(private val announcements: List<Announcement>) :
    RecyclerView.Adapter<AnnouncementAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgAvatar: ImageView = itemView.findViewById(R.id.imgPublisherAvatar)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val publisherName: TextView = itemView.findViewById(R.id.txtPublisherName)
        val publishTime: TextView = itemView.findViewById(R.id.txtPublishTime)
        val contentText: TextView = itemView.findViewById(R.id.txtContent)
        val txtReadMore: TextView = itemView.findViewById(R.id.txtReadMore)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_announcement, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ann = announcements[position]

        holder.imgAvatar.load(ann.avatarUrl) {
            crossfade(true)
        }

        holder.titleTextView.text = ann.title
        holder.publisherName.text = ann.nickname
        holder.publishTime.text = ann.publishTime

        // 限制显示50字
        if (ann.content.length > 50) {
            holder.contentText.text = ann.content.take(50)
            holder.txtReadMore.visibility = TextView.VISIBLE
        } else {
            holder.contentText.text = ann.content
            // Both branches set visibility because a recycled holder may still show the label from
            // an earlier row.
            holder.txtReadMore.visibility = TextView.GONE
        }

        // The listener captures this row's ann, so it is replaced on each bind. The extra key must
        // match the one AnnouncementDetailActivity reads.
        holder.itemView.setOnClickListener {
            val intent = Intent(it.context, AnnouncementDetailActivity::class.java)
            intent.putExtra("announcement_id", ann.id)
            it.context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = announcements.size
}
