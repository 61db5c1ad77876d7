/*
 * Contract for template rows that build their own view and report an integer view type.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface InterfaceTemplate {
    public View getView(int position, LayoutInflater inflater, View convertView, ViewGroup parent);

    public int getViewType();
}
