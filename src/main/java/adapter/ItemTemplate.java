/*
 * Message template with id, name, subject, body and a selected flag that also acts as its own list
 * row. getView binds the template at the given position in Singleton.AdapterTemplates, marks it
 * checked or unchecked, and records selected ones in Singleton.CURRENT_TEMPLATE. Tapping the row
 * opens FragmentTemplateEdit for it. Tapping the check toggles the template and forces at most one
 * selected id across Singleton.GlobalTemplates and Singleton.AdapterTemplates, then posts an
 * adapter message.
 */
package adapter;

import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovia.craigslistcheckerv2.FragmentTemplateEdit;
import com.ralnovia.craigslistcheckerv2.R;
import com.ralnovia.craigslistcheckerv2.Singleton;

import messagecenter.AdapterMessage;
import messagecenter.FragmentChangeMessage;
import messagecenter.MessageCenter;

/**
 * The representation of a template within the app
 */
public class ItemTemplate implements InterfaceTemplate {

    private final String TAG = this.getClass().getSimpleName();
    private int
            id;
    /**
     * is_open is set by neither the constructor nor updateObject, so it stays null until
     * setIs_open.
     */
    private String
            name,
            subject,
            body,
            is_open;

    private boolean  selected;

    public ItemTemplate(int id, String name, String subject, String body, boolean isSelected) {
        this.id = id;
        this.name = name;
        this.subject = subject;
        this.body = body;
        this.selected = isSelected;
        Log.d(TAG, "Created Template Item :" + id);
    }


    /**
     * Update this object with another instance values if it is not null
     *
     * @param mTemplate the instance to copy data from
     */
    public void updateObject(ItemTemplate mTemplate) {
        if (mTemplate != null) {
            // Copies all fields except is_open, which keeps this object's value.
            this.id = mTemplate.id;
            this.name = mTemplate.name;
            this.subject = mTemplate.subject;
            this.body = mTemplate.body;
            this.selected = mTemplate.selected;
            Log.d(TAG, "Updated Template Item :" + id);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getIs_open() {
        return is_open;
    }

    public void setIs_open(String is_open) {
        this.is_open = is_open;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public View getView(final int position, LayoutInflater inflater, View convertView, ViewGroup parent) {

        // The cast requires the entry at position to be an ItemTemplate; the shown row reflects
        // that entry, not this object.
        final ItemTemplate item = (ItemTemplate) Singleton.AdapterTemplates.get(position);

        // convertView is ignored and a new view is inflated on each call, so no recycling happens
        // and the tag is never read back here.
        convertView = inflater.inflate(R.layout.item_template_main, parent, false);
        ItemTemplateHolder holder = new ItemTemplateHolder();
        holder.rlItem = convertView.findViewById(R.id.rlItem);
        holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        holder.ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
        convertView.setTag(holder);


        holder.tvTitle.setText(Html.fromHtml(item.getName()));

        // Binding a selected template also stores it in CURRENT_TEMPLATE, so if several are
        // selected the last one bound wins.
        if (item.isSelected()) {
            holder.ivCheck.setBackgroundResource(R.drawable.checked_main);
            holder.ivCheck.setImageResource(R.drawable.checkmark);
            holder.ivCheck.setColorFilter(Color.parseColor("#5e9732"));
            Singleton.CURRENT_TEMPLATE = item;
        }else{
            holder.ivCheck.setBackgroundResource(R.drawable.unchecked_main);
            // Resource 0 clears the checkmark image.
            holder.ivCheck.setImageResource(0);

        }
        // CURRENT_TEMPLATE is set before the edit fragment is requested in container_Subfragment2.
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "ivEdit clicked");
                Singleton.CURRENT_TEMPLATE = item;
                MessageCenter.send(new FragmentChangeMessage(
                        R.id.container_Subfragment2,
                        R.anim.anim_in,
                        R.anim.anim_out,
                        new FragmentTemplateEdit()));


            }
        });
        holder.ivCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "ivCheck clicked");

                // With ids 1, 2 and 3 and id 1 selected, tapping 2 leaves only id 2 selected;
                // tapping 2 again clears all. Templates sharing an id are all set alike.
                item.setSelected(!item.isSelected());
                Singleton.CURRENT_TEMPLATE = item;
                // Both lists are updated by id, not by reference; the tapped item keeps its
                // toggled value because its id matches.
                for(ItemTemplate template_global : Singleton.GlobalTemplates){
                    template_global.setSelected(template_global.getId() == Singleton.CURRENT_TEMPLATE.getId() && Singleton.CURRENT_TEMPLATE.isSelected());

                }
                for(ItemTemplate template : Singleton.AdapterTemplates){

                    template.setSelected(template.getId() == Singleton.CURRENT_TEMPLATE.getId() && Singleton.CURRENT_TEMPLATE.isSelected());

                }
                // A toast appears only when a template was turned on.
                if(Singleton.CURRENT_TEMPLATE.isSelected()){
                    Singleton.toastMessage("Template: " + Singleton.CURRENT_TEMPLATE.getName() + " is set");
                }
                // Posted after both lists are updated, with code 145 and no payload.
                MessageCenter.send(new AdapterMessage<ItemTemplate>(145, null));


            }
        });

        return convertView;
    }

    /**
     * Always 1, a fixed number rather than a RowType ordinal.
     */
    @Override
    public int getViewType() {
        return 1;
    }

}
