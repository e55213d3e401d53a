/*
 * Searches an open-data endpoint for restaurant inspection records whose restaurant name starts
 * with the text the user typed, and shows every matching record as labelled lines in a scrollable,
 * selectable text view. searchRestaurant builds the query URL and starts a DownloadTask. The task
 * shows a progress dialog, reads the response body on a background thread, then parses the JSON
 * array on the UI thread and writes the text or shows a toast. The two view fields must be bound
 * in onCreate before any search runs, because both the handler and onPostExecute use them.
 */
package com.peldevex.lasvegasrestaurant;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Search input, read once per search in searchRestaurant.
     */
    EditText mEditText;
    /**
     * Output area, overwritten by each successful search and cleared when a search returns no
     * records.
     */
    TextView mResultTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        mEditText = findViewById(R.id.ET_name);
        mResultTextView = findViewById(R.id.TV_result);
        // Lets the text view scroll its own long text, so many records fit without a surrounding
        // scroll container; the selectable flag lets users copy record text.
        mResultTextView.setMovementMethod(new ScrollingMovementMethod());
        mResultTextView.setTextIsSelectable(true);

    }

    /**
     * Only an exactly empty input is refused with a toast. Whitespace-only input is not empty, so
     * it is still sent as a search.
     */
    public void searchRestaurant(View view){
        String name = mEditText.getText().toString();

        try {
            if(!name.equals("")){
                DownloadTask task = new DownloadTask();
                // Quotes are doubled so the name stays inside the SoQL string literal
                name = URLEncoder.encode(name.replace("'", "''"), "UTF-8");
                // Uppercasing runs after encoding and matches the UPPER(restaurant_name) in the
                // query, so the prefix match ignores case. For example, "joe's" becomes "joe''s",
                // then "joe%27%27s", then "JOE%27%27S". Percent escapes keep their meaning in
                // upper case, and a space, encoded as "+", is unaffected.
                name = name.toUpperCase();
                // starts_with makes this a prefix search: "JOE" matches any name beginning with
                // those letters. Only the name is encoded; the rest of the query string is passed
                // as written.
                String mySearch = "https://opendata.lasvegasnevada.gov/resource/86jg-3buh.json?$where=starts_with(UPPER(restaurant_name),'" + name + "')";
                Log.d("YTL", "my search: " + mySearch);
                // Returns at once. The dialog, download and display all happen in the task's
                // callbacks, so the keyboard is hidden before any results arrive.
                task.execute(mySearch);

                // Hide the keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            } else {
                Toast.makeText(this, getString(R.string.noEmptySearch), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            // Catches an encoding failure or any error raised while starting the task; no request
            // is made in that case.
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.errorException), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the request URL as its one parameter, reports no progress, and yields the raw response
     * body, or null when the download failed.
     */
    public class DownloadTask extends AsyncTask<String, Void, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so it is shown exactly while the
         * request is in flight.
         */
        ProgressDialog nDialog;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            nDialog = new ProgressDialog(MainActivity.this);
            nDialog.setMessage(getString(R.string.searchingDialog));
            nDialog.setIndeterminate(false);
            // The user can close the dialog with back, but that does not cancel the task. The
            // request still completes and updates the view.
            nDialog.setCancelable(true);
            nDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            String myResult = "";
            URL searchURL;
            HttpURLConnection urlConnection = null;
            // Only the first URL passed to execute is used.
            String myURL = urls[0];
            try{

                searchURL = new URL(myURL);

                urlConnection = (HttpURLConnection) searchURL.openConnection();

                InputStream in = urlConnection.getInputStream();
                InputStreamReader reader = new InputStreamReader(in);


                // Reads one character at a time until read returns -1 at end of stream. The reader
                // uses the default charset because none is given.
                int data = reader.read();

                while(data != -1){
                    char current = (char) data;
                    myResult += current;
                    data = reader.read();
                }
                reader.close();
                return myResult;
            } catch (Exception e) {
                e.printStackTrace();
                // The error is reported on the UI thread in onPostExecute
                return null;
            } finally {
                // Runs on both the success and exception paths, so the connection is released
                // either way.
                if(urlConnection != null) urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before the result is checked, so the dialog closes on failure too.
            nDialog.dismiss();

            // A null result means doInBackground caught an exception. An empty but non-null body
            // still reaches the parser, fails there, and is reported by the catch below.
            if(result != null){

                try{

                    // The response must be a top-level JSON array; any other shape throws and ends
                    // in the error toast.
                    JSONArray arr = new JSONArray(result);
                    String message = "";

                    // Loop through every record
                    for(int i = 0; i < arr.length(); i++){
                        // Throws if an element is not an object, which abandons the whole result,
                        // including records already formatted.
                        JSONObject jsonPart = arr.getJSONObject(i);

                        // Every field defaults to empty, so a missing key and a value that is an
                        // empty string are both left out of the output.
                        String serial_number = "";
                        String permit_number = "";
                        String restaurant_name = "";
                        String location_name = "";
                        String category_name = "";
                        String address = "";
                        String city = "";
                        String zip = "";
                        String current_demerits = "";
                        String current_grade = "";
                        String inspection_date = "";
                        String inspection_type = "";
                        String inspection_demerits = "";
                        String inspection_grade = "";
                        String permit_status = "";
                        String inspection_result = "";
                        String violations = "";
                        String record_updated = "";

                        if(jsonPart.has("serial_number")){
                            serial_number = jsonPart.getString("serial_number");
                        }
                        if(jsonPart.has("permit_number")){
                            permit_number = jsonPart.getString("permit_number");
                        }
                        if(jsonPart.has("restaurant_name")){
                            restaurant_name = jsonPart.getString("restaurant_name");
                        }
                        if(jsonPart.has("location_name")){
                            location_name = jsonPart.getString("location_name");
                        }
                        if(jsonPart.has("category_name")){
                            category_name = jsonPart.getString("category_name");
                        }
                        if(jsonPart.has("address")){
                            address = jsonPart.getString("address");
                        }
                        if(jsonPart.has("city")){
                            city = jsonPart.getString("city");
                        }
                        if(jsonPart.has("zip")){
                            zip = jsonPart.getString("zip");
                        }
                        if(jsonPart.has("current_demerits")){
                            current_demerits = jsonPart.getString("current_demerits");
                        }
                        if(jsonPart.has("current_grade")){
                            current_grade = jsonPart.getString("current_grade");
                        }
                        if(jsonPart.has("inspection_date")){
                            inspection_date = jsonPart.getString("inspection_date");
                        }
                        if(jsonPart.has("inspection_type")){
                            inspection_type = jsonPart.getString("inspection_type");
                        }
                        if(jsonPart.has("inspection_demerits")){
                            inspection_demerits = jsonPart.getString("inspection_demerits");
                        }
                        if(jsonPart.has("inspection_grade")){
                            inspection_grade = jsonPart.getString("inspection_grade");
                        }
                        if(jsonPart.has("permit_status")){
                            permit_status = jsonPart.getString("permit_status");
                        }
                        if(jsonPart.has("inspection_result")){
                            inspection_result = jsonPart.getString("inspection_result");
                        }
                        if(jsonPart.has("violations")){
                            violations = jsonPart.getString("violations");
                        }
                        if(jsonPart.has("record_updated")){
                            record_updated = jsonPart.getString("record_updated");
                        }

                        // Printing out the row
                        if(!serial_number.equals("")) message += "Serial Number: " + serial_number + "\r\n";
                        // Each present field becomes one "Label: value" line ending in CRLF, in a
                        // fixed order whatever the key order in the JSON.
                        if(!permit_number.equals("")) message += "Permit Number: " + permit_number + "\r\n";
                        if(!restaurant_name.equals("")) message += "Restaurant Name: " + restaurant_name + "\r\n";
                        if(!location_name.equals("")) message += "Location Name: " + location_name + "\r\n";
                        if(!category_name.equals("")) message += "Category Name: " + category_name + "\r\n";
                        if(!address.equals("")) message += "Address: " + address + "\r\n";
                        if(!city.equals("")) message += "City: " + city + "\r\n";
                        if(!zip.equals("")) message += "Zip Code: " + zip + "\r\n";
                        if(!current_demerits.equals("")) message += "Current Demerits: " + current_demerits + "\r\n";
                        if(!current_grade.equals("")) message += "Current Grade: " + current_grade + "\r\n";
                        if(!inspection_date.equals("")) message += "Inspection Date: " + inspection_date + "\r\n";
                        if(!inspection_type.equals("")) message += "Inspection Type: " + inspection_type + "\r\n";
                        if(!inspection_demerits.equals("")) message += "Inspection Demerits: " + inspection_demerits + "\r\n";
                        if(!inspection_grade.equals("")) message += "Inspection Grade: " + inspection_grade + "\r\n";
                        if(!permit_status.equals("")) message += "Permit Status: " + permit_status + "\r\n";
                        if(!inspection_result.equals("")) message += "Inspection Result: " + inspection_result + "\r\n";
                        if(!violations.equals("")) message += "Violations: " + violations + "\r\n";
                        if(!record_updated.equals("")) message += "Record Updated: " + record_updated + "\r\n";
                        // Always appended, even for a record with no known fields, so records are
                        // separated by a blank line.
                        message += " \r\n";

                    }

                    // Because every record adds at least " \r\n", message is empty only when the
                    // array has no elements. A single record with none of the listed keys still
                    // counts as found and shows as a blank line.
                    if(!message.equals("")){
                        mResultTextView.setText(message);
                        // Resets the scroll position left over from an earlier, possibly longer,
                        // result.
                        mResultTextView.scrollTo(0, 0);
                    } else {
                        Toast.makeText(MainActivity.this, "No restaurant found", Toast.LENGTH_SHORT).show();
                        // Clears the previous search's records so stale results are not shown
                        // under the "No restaurant found" toast.
                        mResultTextView.setText("");
                        mResultTextView.scrollTo(0, 0);
                    }

                } catch (Exception e) {
                    // On a parse error the text view is left unchanged, so the previous results
                    // stay on screen.
                    Toast.makeText(MainActivity.this, getString(R.string.errorException), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                // Download failure: only the toast is shown, and the previous results remain.
                Toast.makeText(MainActivity.this, getString(R.string.errorException), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
