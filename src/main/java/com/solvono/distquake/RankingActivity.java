/*
 * Shows a leaderboard of nicknames, country flags and detection counts, fetching it from a server
 * at most once every ten minutes and otherwise listing the copy stored in SQLite. On resume, the
 * code either starts DownloadRankingTask directly or reads the stored rows through
 * loadRankingFromDb. A download posts a form, parses the JSON array and passes the values to
 * SaveRankingTask, which replaces the "ranking" rows, records the download time and then reloads
 * from the database. LoadRankingTask reads the table ordered by detected count, filtered by a
 * nickname prefix while a search is active, and fills the entries list that the adapter shares.
 * The loading and resumed flags stop loads from overlapping and keep results from touching views
 * while paused.
 */
package com.solvono.distquake;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.FormEncoder;

public class RankingActivity extends AppCompatActivity {

    /**
     * Opens the database holding the "ranking" table; created in onCreate and used on background
     * threads by both the save and load tasks.
     */
    private DatabaseHelper dbHelper;
    private RankingAdapter adapter;
    /**
     * The same list instance is handed to RankingAdapter, so clearing it here empties what the
     * ListView shows; it must never be replaced by a new list.
     */
    private List<RankingEntry> entries;
    /**
     * True from the moment loadRankingFromDb queues a LoadRankingTask until that task's
     * onPostExecute runs.
     */
    private boolean loading = false;
    /**
     * True between onResume and onPause; checked before starting a download and before a finished
     * load touches any view.
     */
    private boolean resumed;
    /**
     * Read from the "pro_owned" preference; when true no ad SDK is initialized and no banner is
     * created.
     */
    private boolean proOwned;

    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Set by the search view's submit handler; while true, LoadRankingTask keeps only nicknames
     * starting with searchQuery.
     */
    private boolean searching = false;
    private String searchQuery = "";

    /**
     * Performs the HTTP POST off the main thread and leaves the body in response and the outcome
     * in failed; onPostExecute reads both on the main thread, while the returned string carries no
     * information.
     */
    private class DownloadRankingTask extends AsyncTask<Context, Integer, String> {

        private String response = "";
        /**
         * Starts as true so that any exit before the end of the try block counts as a failed
         * download.
         */
        private boolean failed=true;

        @Override
        protected String doInBackground(Context... params) {

            Map<String, String> postData = new HashMap<>();
            // One fixed field is sent; FormEncoder turns the map into the url-encoded body posted
            // below.
            postData.put("empty", "empty");

            String data = FormEncoder.encode(postData);

            BufferedReader reader = null;
            HttpURLConnection conn = null;

            try{

                // The address is the server_name resource followed by the script name, and the
                // connection is wrapped for Firebase Performance timing; connect and read each
                // time out after 10 seconds.
                conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(getString(R.string.server_name)+"distquake_download_ranking.php").openConnection());
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                conn.setRequestMethod("POST");
                // Fixed-length streaming sends the body without buffering it all, so the declared
                // length has to equal the bytes the PrintWriter writes.
                conn.setFixedLengthStreamingMode(data.getBytes().length);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(data);
                out.close();
                InputStream stream = new BufferedInputStream(conn.getInputStream());
                reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                String inputString;
                // readLine drops line breaks, so a reply split over several lines is joined into
                // one string; JSON only allows them between tokens, so parsing is unaffected.
                while ((inputString = reader.readLine()) != null) {
                    builder.append(inputString);
                }

                stream.close();
                response = builder.toString();
                failed=false;

            }
            catch(IOException error){
                // Connection errors, timeouts and HTTP error statuses (getInputStream throws for
                // those) all end here with response still empty.
                failed=true;
            }
            finally{
                // Disconnecting in finally releases the connection on both the success and the
                // failure path.
                if(conn!=null)
                    conn.disconnect();
            }

            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            if(!failed){
                try{
                    // Expects an array of objects whose "ni", "co" and "de" fields are strings,
                    // the last two holding decimal integers; for example
                    // {"ni":"x","co":"39","de":"12"} becomes nick x, country 39, detected 12.
                    JSONArray jArray = new JSONArray(response);
                    String[] nicks = new String[jArray.length()];
                    int[] countries = new int[jArray.length()];
                    int[] detected = new int[jArray.length()];
                    JSONObject json_data;
                    for(int i = 0; i < jArray.length(); i++) {
                        json_data = jArray.getJSONObject(i);
                        nicks[i]=json_data.getString("ni");
                        countries[i]=Integer.parseInt(json_data.getString("co"));
                        detected[i]=Integer.parseInt(json_data.getString("de"));
                    }
                    // Updating database
                    new SaveRankingTask("ranking",nicks,countries,detected).execute(getApplicationContext());

                }
                catch(JSONException | ArrayIndexOutOfBoundsException e){
                    // A malformed reply only hides the progress bar: nothing is saved or reloaded,
                    // so the list keeps the rows it already had.
                    if (e.getMessage() != null) {
                        Log.d("EQN", e.getMessage());
                    }
                    ((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);
                }

            }
            else{
                // The download failed: the stored ranking is listed instead.
                if(!loading) {
                    // Skipped while a load is already queued, because that load will list the same
                    // stored rows.
                    loadRankingFromDb();
                }
            }
        }
    }

    /**
     * Replaces the whole table with the downloaded rows, held as three parallel arrays read at the
     * same index; the length of nicks drives the loop, so the other two must be at least as long.
     */
    private class SaveRankingTask extends AsyncTask<Context, Integer, String> {

        private final String tableName;
        private final String[] nicks;
        private final int[] countries;
        private final int[] detected;

        private SaveRankingTask(String tableName, String[] nicks, int[] countries, int[] detected){

            this.tableName=tableName;
            this.nicks=nicks;
            this.countries=countries;
            this.detected=detected;
        }

        @Override
        protected String doInBackground(Context... params) {
            // Runs on a background thread, so the delete and the inserts never block the UI.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if(db!=null){
                // Empty the table first
                db.delete(tableName, null, null);
                // One ContentValues is reused; every put overwrites the same three keys, so each
                // insert carries only the current row and _ID is left for SQLite to assign.
                ContentValues values = new ContentValues();
                for(int i=0;i<nicks.length;i++){
                    values.put("nick", nicks[i]);
                    values.put("country", countries[i]);
                    values.put("detected", detected[i]);
                    db.insert(tableName, null, values);
                }
            }
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            // Stores the time of this save in the preferences file named after MainActivity;
            // onResume compares against it to decide whether a new download is due.
            SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = sharedPref.edit();
            preferencesEditor.putLong("ranking_last_download", System.currentTimeMillis());
            preferencesEditor.apply();

            // Same guard as after a failed download: a load already queued will pick up the new
            // rows.
            if(!loading) {
                loadRankingFromDb();
            }
        }
    }

    /**
     * Queries the table on a background thread and turns the cursor into RankingEntry rows on the
     * main thread.
     */
    private class LoadRankingTask extends AsyncTask<Context, Integer, String> {
        /**
         * Opened in doInBackground and closed in onPostExecute on every path where it is non-null,
         * whether or not the rows are shown.
         */
        private Cursor dati;

        @Override
        protected String doInBackground(Context... params) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if(db!=null){
                String[] projection = {BaseColumns._ID, "nick", "country", "detected"};
                if(!searching){
                    dati = db.query("ranking", projection, null, null, null, null, "detected DESC");
                }
                else{
                    // Appending "%" makes LIKE a prefix match, which SQLite compares
                    // case-insensitively for ASCII letters; for example "ab" becomes "ab%" and
                    // matches both "Abby" and "abc", while a % or _ typed by the user acts as a
                    // wildcard.
                    dati=db.query(
                            "ranking",   // The table to query
                            projection,             // The array of columns to return (pass null to get all)
                            "nick LIKE?",              // The columns for the WHERE clause
                            new String[]{searchQuery + "%"},          // The values for the WHERE clause
                            null,                   // don't group the rows
                            null,                   // don't filter by row groups
                            "detected DESC"               // The sort order
                    );
                }
            }
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            // Cleared before the resumed check, so that a load whose results are thrown away still
            // lets the next onResume start another.
            loading=false;
            // When the activity was paused meanwhile, the rows are dropped and only the cursor is
            // closed.
            if(resumed){

                ((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);
                if(dati!=null){
                    // Places the cursor before the first row so the loop below visits every row.
                    dati.moveToPosition(-1);
                    while (dati.moveToNext()) {
                        int id = dati.getInt(dati.getColumnIndexOrThrow(BaseColumns._ID));
                        String nick = dati.getString(dati.getColumnIndexOrThrow("nick"));
                        int country = dati.getInt(dati.getColumnIndexOrThrow("country"));
                        int detected = dati.getInt(dati.getColumnIndexOrThrow("detected"));
                        RankingEntry entry=new RankingEntry();
                        entry.setId(id);
                        entry.setNick(nick);
                        entry.setCountry(country);
                        entry.setDetected(detected);

                        // Each add notifies the adapter, so the list redraws once per row.
                        adapter.add(entry);
                    }
                    dati.close();
                }

                // The banner area, hidden in onCreate, is shown only after a load has finished
                // while resumed.
                adContainer=(FrameLayout)findViewById(R.id.ad_view_container);
                adContainer.setVisibility(View.VISIBLE);
            }
            else if(dati!=null){
                dati.close();
            }
        }

    }


    /**
     * Holds one row of the ranking as read from the database.
     */
    private static class RankingEntry
    {

        private int id;
        private String nick;
        private int country;
        private int detected;

        private void setCountry(int country){
            this.country=country;
        }

        private void setDetected(int detected){
            this.detected=detected;
        }

        private void setNick(String nick){
            this.nick=nick;
        }

        private void setId(int id){
            this.id=id;
        }

        public int getCountry(){
            return country;
        }

        public int getDetected(){
            return detected;
        }

        public String getNick(){
            return nick;
        }

        public int getId(){
            return id;
        }
    }

    /**
     * Renders the activity's entries list, sharing that instance, so clearing or adding to it
     * changes what the ListView shows.
     */
    private class RankingAdapter extends BaseAdapter {


        private LayoutInflater mInflater;
        private final List<RankingEntry> entries;

        void add(RankingEntry entry){
            entries.add(entry);
            notifyDataSetChanged();
        }

        public int getCount() {
            return entries.size();
        }

        public Object getItem(int i) {
            return entries.get(i);
        }

        /**
         * The item id is the list position, not the database _ID.
         */
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates a new row on every call without reusing convertView, and loads the font from
         * assets each time.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            mInflater=getLayoutInflater();
            v = mInflater.inflate(R.layout.ranking_entry, parent, false);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            TextView textView = v.findViewById(R.id.textView1);
            // The first column shows the row's database _ID rather than its position in the sorted
            // list.
            textView.setText(Integer.toString(entries.get(position).getId()));

            textView = v.findViewById(R.id.textView2);
            textView.setTypeface(font);
            textView.setText(entries.get(position).getNick());

            textView = v.findViewById(R.id.textView3);
            textView.setTypeface(font);
            textView.setText(Integer.toString(entries.get(position).getDetected()));

            ImageView img= v.findViewById(R.id.imageView1);
            // Country codes above zero are padded to three digits and prefixed with "flag" to find
            // a drawable by name, for example 7 gives flag007, 39 gives flag039 and 250 gives
            // flag250; zero or negative codes hide the flag.
            if(entries.get(position).getCountry()>0){
                String drawableName = Integer.toString(entries.get(position).getCountry());
                if(drawableName.length()==1){
                    drawableName="00"+drawableName;
                }
                else if(drawableName.length()==2){
                    drawableName="0"+drawableName;
                }
                drawableName="flag"+drawableName;
                String resourceToFind;
                resourceToFind="drawable/" + drawableName;
                // getIdentifier returns 0 when no drawable of that name exists.
                int imageResource = getResources().getIdentifier(resourceToFind, null, getPackageName());
                img.setImageResource(imageResource);
                img.setVisibility(View.VISIBLE);
            }
            else{
                img.setVisibility(View.GONE);
            }

            return v;
        }

        /**
         * The inflater stored here is replaced by getLayoutInflater on each getView call.
         */
        private RankingAdapter(Activity activity, List<RankingEntry> entries) {
            mInflater = LayoutInflater.from(activity);
            this.entries = entries;
        }
    }

    /**
     * Does nothing while paused; otherwise shows the spinner that the later load or the
     * parse-error path hides again.
     */
    private void downloadRanking(){
        if(resumed){
            ((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
            new DownloadRankingTask().execute(this);
        }
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to density-independent pixels, the unit the
        // adaptive banner size expects; for example 1080 px at density 2.75 gives 392 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Reports a network only when the active connection is both connected and available; a missing
     * service or no active network gives false.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                //Network is present and connected
                isAvailable = networkInfo.isConnected();
                if(!networkInfo.isAvailable())
                    isAvailable=false;
            }

        }
        return isAvailable;//true=connecting ok, false=no connection
    }

    /**
     * Runs from a post in onCreate, so the container has been laid out before its contents are
     * replaced by the new banner.
     */
    private void loadAd(){
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = adRequestBuilder.build();
        adView.loadAd(adRequest);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rankinglist);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setLogo(R.drawable.trophy);
        toolbar.setTitleTextAppearance(getApplicationContext(), R.style.CodeFont);

        setSupportActionBar(toolbar);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setTitle(getString(R.string.ranking_ranking));
        }

        // Preferences are read from the file named after MainActivity, which the save task also
        // writes.
        SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
        proOwned = sharedPref.getBoolean("pro_owned",false);

        dbHelper = new DatabaseHelper(getApplicationContext());

        // The list is created once here and given to the adapter; later code only clears and
        // refills it.
        entries=new ArrayList<>();
        entries.clear();
        adapter = new RankingAdapter(this, entries);
        ListView lv = findViewById(R.id.listview);
        lv.setAdapter(adapter);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        TextView textView;
        textView = findViewById(R.id.textView1);
        textView.setTypeface(font);
        // Non-pro users get the ad SDK initialized and the banner container hidden until the first
        // load completes.
        if(!proOwned){
            MobileAds.initialize(this, initializationStatus -> {
            });
            adContainer=findViewById(R.id.ad_view_container);
            adContainer.setVisibility(View.GONE);
            adContainer.post(this::loadAd);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ranking_menu, menu);
        // The search item's action view is a SearchView that drives the searching and searchQuery
        // fields.
        final MenuItem menuItem = menu.findItem(R.id.action_search);

        if (menuItem != null) {
            SearchView searchView = (SearchView) menuItem.getActionView();
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.menu_search));
                ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
                // The close button empties the query without submitting it, removes focus and
                // collapses the search view.
                closeButton.setOnClickListener(view -> {
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    menuItem.collapseActionView();
                });
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // An empty query turns filtering off; otherwise the query becomes the
                        // prefix used by LoadRankingTask.
                        if(searchView.getQuery().length()==0) {
                            searching=false;
                        }
                        else{
                            searching = true;
                            searchQuery = query;
                        }
                        // The list is emptied before reloading so old rows do not mix with the
                        // filtered ones.
                        entries.clear();
                        adapter.notifyDataSetInvalidated();
                        loadRankingFromDb();
                        // Returning false leaves the SearchView's default submit handling in
                        // place.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The search view submits no empty query, so emptying it brings the whole list back here.
                        if(newText.length()==0 && searching) {
                            // Reuses the submit path, which sees an empty query, clears searching
                            // and reloads every row.
                            return onQueryTextSubmit(newText);
                        }
                        return false;
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);

    }

    /**
     * Cleared before the superclass call so that tasks finishing after this point skip all view
     * updates.
     */
    @Override
    public void onPause() {
        resumed = false;
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Rebuilds the menu, then refreshes from the server when the last saved download is over
     * 600000 ms (10 minutes) old and a network is available; with no stored time the default 0
     * always counts as stale.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
        invalidateOptionsMenu();
        SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
        long lastDownload=sharedPref.getLong("ranking_last_download",0);
        if(System.currentTimeMillis() - lastDownload > 600000) {
            if (isNetworkAvailable()) {
                downloadRanking();
            }
            else {
                // With no network, stored rows are listed even though they may be older than ten
                // minutes.
                loadRankingFromDb();
            }
        }
        else{
            // A recent download means the stored rows are listed, unless a load is already queued.
            if(!loading)
                loadRankingFromDb();
        }
        if (adView != null && !proOwned) {
            adView.resume();
        }
    }

    /**
     * Shows the spinner, empties the list and queues a LoadRankingTask, which hides the spinner
     * when it finishes while resumed.
     */
    private void loadRankingFromDb(){
        ((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
        entries.clear();
        adapter.notifyDataSetInvalidated();
        // Other code checks this flag so that it does not start a second load while this one is
        // queued or runs.
        loading = true;
        new LoadRankingTask().execute(this);
    }

}
