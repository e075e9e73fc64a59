/*
 * Lists viewer documents for a ListView. It builds a name-sorted list of .sev files, either from a
 * storage-access tree URI or from the app's files folder (plus the public Downloads folder before
 * API 29), and then appends the bundled sample assets. Documents are kept in a URI-keyed cache, so
 * their selection and loaded preview state survive list rebuilds. refresh() discards the list, and
 * the next getCount, getView or getDocuments call rebuilds it. asyncLoadStart runs a background
 * task that reads each uncached document's file-type and preview XML tags, hands the results to
 * the UI thread in batches, and refreshes the list when it finishes.
 */
package com.siemens.semv.doc;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.semv.utils.Compat;
import com.siemens.solidedge.viewer.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DocumentListAdapter extends BaseAdapter implements FilenameFilter {

    /**
     * Bit flags for the filter mask. The four document-type bits are 1, 2, 4 and 8, so
     * Filter_AllDocTypes is 15.
     */
    public static final int Filter_Part        = 1<<0;
    public static final int Filter_Sheetmetal  = 1<<1;
    public static final int Filter_Assembly    = 1<<2;
    public static final int Filter_Draft       = 1<<3;
    public static final int Filter_AllDocTypes = Filter_Part|Filter_Sheetmetal|Filter_Assembly|Filter_Draft;

    /**
     * Assets and Folder use high bits that cannot overlap the type bits. Filter_Default is the
     * four types plus the samples, with no folders.
     */
    public static final int Filter_Assets      = 1<<29;
    public static final int Filter_Folder      = 1<<28;
    public static final int Filter_Default     = Filter_AllDocTypes|Filter_Assets;

    //====================================================================================================
    public class AsyncLoadTaskParam
    {
        /**
         * Carries one document from the UI thread into the background task and brings the parsed
         * type and preview bitmap back to onProgressUpdate.
         */
        public SEVDocument doc;
        public Reader reader;
        public Bitmap bitmap;
        public SEVDocument.SEVDocumentType docType;
        public AsyncLoadTaskParam(SEVDocument doc)
        {
            bitmap=null;
            docType=SEVDocument.SEVDocumentType.Unknown;
            this.doc=doc;
            // The reader is opened in the background just before its document is parsed, and
            // closed after it, so a cancelled load leaves none open.
            reader=null;
        }
        /**
         * Called after the results have been applied, so the published batch arrays no longer hold
         * the document or its bitmap.
         */
        public void clear()
        {
            doc=null;
            reader=null;
            bitmap=null;
        }
    }

    private class AsyncLoadTask extends AsyncTask<AsyncLoadTaskParam, AsyncLoadTaskParam, Long>
    {
        /**
         * Dimensions passed to createPreviewBitmap for every preview the task builds.
         */
        private  int width = 210, height= 180;
        public AsyncLoadTask()
        {
         }
        @Override
        protected   Long doInBackground(AsyncLoadTaskParam... paramArray)
        {
            List<String> listTags = new ArrayList<String>();
            listTags.add(SEVDocument.XmlTag_SEFileType);
            listTags.add(SEVDocument.XmlTag_SEModelPreview);
            // Results are published in batches rather than per document. The first batch holds up
            // to 32 entries, and each later batch holds 4.
            final int MaxProgressCount=32;
            AsyncLoadTaskParam progressArray[]=new AsyncLoadTaskParam[MaxProgressCount];
            int progressCount=0;
            for(int i=0;i<paramArray.length&&!isCancelled();++i) {
                final AsyncLoadTaskParam args = paramArray[i];
                // Clears the caller's array slot so the parameter is only reachable through the
                // batch it is published in.
                paramArray[i]=null;
                args.reader = args.doc.getFileReader();
                Map<String, String> tags = SEVDocument.ParseXML(args.reader, listTags);
                try {
                    if (args.reader != null)
                        args.reader.close();
                } catch (IOException e) {
                }
                // Documents whose XML yields no tags are never published. They keep no
                // cached-preview flag, so the next asyncLoadStart queues them again.
                if(tags==null)
                    continue;
                String strObjType = tags.get(SEVDocument.XmlTag_SEFileType);
                if(strObjType!=null)
                    args.docType = SEVDocument.getDocumentTypeFromString(strObjType);
                // Draft documents get a different rendering flag when their preview bitmap is
                // built.
                boolean draft = args.docType == SEVDocument.SEVDocumentType.Draft;
                String strImage = tags.get(SEVDocument.XmlTag_SEModelPreview);
                if (strImage != null)
                    args.bitmap = SEVDocument.createPreviewBitmap(strImage, width, height, draft);
               // A full batch is handed to the UI thread, and a fresh array is allocated because
               // the published one is still being read there. For example, the 33rd document
               // triggers the first publish of 32 entries.
               if(progressCount>=progressArray.length)
                {
                    publishProgress(progressArray);
                    progressArray=new AsyncLoadTaskParam[MaxProgressCount/8];
                    progressCount=0;
                }
                progressArray[progressCount]=args;
                ++progressCount;
            }
            // The final batch may be only partly filled, so onProgressUpdate must skip null slots.
            // Nothing is published after a cancel.
            if(!isCancelled()&&progressCount>0)
                publishProgress(progressArray);
            return 0L;
        }
        @Override
        protected void onProgressUpdate(AsyncLoadTaskParam... progressArray)
        {
            // Runs on the UI thread. Each result marks the document's preview as cached, records
            // its type and pushes the bitmap into the document's image view.
            for(int i=0;i<progressArray.length;++i) {
                AsyncLoadTaskParam args = progressArray[i];
                if(args==null)
                    continue;
                if (args.doc!=null) {
                    args.doc.setCachedPreview(true);
                    args.doc.setDocumentType(args.docType);
                    args.doc.updateImageView(args.bitmap);
                }
                args.clear();
            }
        }
        @Override
        protected void onPostExecute(Long result)
        {
            // AsyncTask calls onPostExecute only for a task that was not cancelled, so a stopped
            // load never triggers this refresh.
            asyncLoadCompleted();
        }
    }
    //====================================================================================================
    private Context context;
    /**
     * Bit mask built from the Filter_ constants. includeDocument and the asset checks read it
     * through getFilter on every list rebuild.
     */
    private int filter;
    /**
     * Null means the list must be rebuilt. getDocuments fills it lazily, and refresh resets it.
     */
    private ArrayList<SEVDocument> documents;
    private DocumentListActivityHandlers handlers;
    /**
     * Documents per page for getPageCount.
     */
    private int pageSize;
    /**
     * When set, the list is built from this storage-access tree instead of the local folders.
     */
    private Uri documentsUri;
    /**
     * Keyed by URI so rebuilt lists reuse the same SEVDocument objects. Their selection and
     * preview state therefore persist across refreshes and filter changes.
     */
    private Map<Uri, SEVDocument> documentCache;
    /**
     * At most one preview task runs at a time. asyncLoadStart cancels the previous task before
     * starting another.
     */
    private AsyncLoadTask asyncTask=null;
    //----------------------------------------------------------------------------------------------------
    public DocumentListAdapter(Context c, DocumentListActivityHandlers h, int f) {
        context = c;
        handlers = h;
        filter = f;
        documents = null;
        pageSize = 0;
        documentsUri = null;
        documentCache = new HashMap<Uri, SEVDocument>();
    }

    public void setFilter(int f) {
        // Only a real change rebuilds the list and restarts preview loading. Setting the same mask
        // again does nothing.
        if (filter != f) {
            filter = f;
            refresh();
            asyncLoadStart();
        }
    }

    public int getFilter() {
        return filter;
    }

    public void refresh()
    {
        // notifyDataSetChanged makes the list view call getCount and getView again, which rebuilds
        // the documents through getDocuments.
        documents = null;
        notifyDataSetChanged();
    }

    // Drops cached documents that are no longer valid
    public void cleanUpDocumentCache() {
        // Runs before every rebuild, so documents that no longer pass assert_valid are created
        // afresh if their URI shows up again.
        Iterator<Map.Entry<Uri, SEVDocument>> iter = documentCache.entrySet().iterator();
        while (iter.hasNext()) {
            if (!iter.next().getValue().assert_valid())
                iter.remove();
        }
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Recycled rows are reused as they are, and a new row is inflated only when none is passed
        // in.
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.document_list_item, null);
            if(v==null)
             return null;
        }
        SEVDocument d = getDocument(position);

        // The row and its name view carry the document as their tag, so the shared click handlers
        // can find which document was tapped.
        v.setTag(d);
        // Every branch sets the background, because a recycled row may still show the previous
        // document's selection color.
        if (d != null && d.isSelected())
         v.setBackgroundColor(context.getResources().getColor(R.color.select_file_color));
        else
         v.setBackgroundColor(Color.TRANSPARENT);

        // One white drawable serves as the background of both the icon and the name, and it is
        // also handed to the document along with the icon view.
        ColorDrawable cd = new ColorDrawable(Color.WHITE);
        {
            final ImageView iv = (ImageView) v.findViewById(R.id.document_list_item_icon);
            if (iv!=null) {
                Compat.setBackground(iv,cd);

                iv.setOnClickListener(handlers);
                if(d!=null)
                 d.setImageView(iv, cd);
            }
        }
        { final TextView tv = (TextView) v.findViewById(R.id.document_list_item_name);
            if (tv != null) {
                tv.setOnClickListener(handlers);
                tv.setTag(d);
                Compat.setBackground(tv, cd);
                if (d != null)
                    tv.setText(d.getFileName());
            }
        }
        return v;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        return getDocumentCount();
    }

    public int getDocumentCount() {
        // Reading the count can trigger the first lazy build of the list.
        List<SEVDocument> docs = getDocuments();
        return docs != null ? docs.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return getDocument(i);
    }

    public SEVDocument getDocument(int i) {
        List<SEVDocument> docs = getDocuments();
        // Out-of-range positions and a missing list both give null, which getView handles.
        if (docs != null && i >= 0 && i < docs.size())
            return docs.get(i);
        return null;
    }

    public ArrayList<SEVDocument> getDocumentsFromUri(Uri uri) {
        if (documentsUri != uri)
            documentsUri = uri;
        // A null URI rebuilds nothing and returns whatever list is already held.
        if (uri != null) {
            documents = null;
            cleanUpDocumentCache();
            ArrayList<SEVDocument> docs = new ArrayList<SEVDocument>();
            DocumentFile folder = DocumentFile.fromTreeUri(context,uri);
            if(folder!=null) {
                addDocumentFiles(docs, folder);
                // Sorting comes before addAssets, so the samples always follow the user's files in
                // bundled order.
                Collections.sort(docs, new SEVDocument.NameComparator());
            }
            // Samples are only added when the Assets bit is set in the filter.
            if((getFilter()&Filter_Assets)==Filter_Assets)
                addAssets(docs);
            documents = docs;
            notifyDataSetChanged();
        }
        return documents;
    }

    public ArrayList<SEVDocument> getDocuments()
    {
        // Once a tree URI is set, every lazy rebuild goes through the storage-access path instead
        // of the local folders.
        if (documents == null && documentsUri != null)
            return getDocumentsFromUri(documentsUri);

        if (documents == null) {
            cleanUpDocumentCache();
            ArrayList<SEVDocument> docs = new ArrayList<SEVDocument>();
            // Subfolders whose path ends in "/selected" are skipped here, so files kept in that
            // folder are not listed from the app's files folder.
            addFiles(docs, context.getFilesDir(), "/selected");
            // On API 29 and later only the app's own files folder is scanned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                addFiles(docs, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), null);
            }
            Collections.sort(docs, new SEVDocument.NameComparator());
            if((getFilter()&Filter_Assets)==Filter_Assets)
                addAssets(docs);
            documents = docs;
        }
        return documents;
    }
    //----------------------------------------------------------------------------------------------------
    public void addAssets(ArrayList<SEVDocument> docs)
    {
        try
        {
            //Get a list of the sample files
            AssetManager manager = context.getAssets();
            // Each sample under the assets "samples" folder becomes a URI under
            // SEVDocument.SamplesPath and goes through the same cache and filter as on-disk files.
            String[] assetFiles = manager.list("samples");
            int numFiles = assetFiles.length;
            for (int i = 0; i < numFiles; ++i) {
                Uri uri = Uri.parse(SEVDocument.SamplesPath + File.separator + assetFiles[i]);
                createAndAddDoc(docs,uri);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------------------
    public void addFiles(ArrayList<SEVDocument> docs, File dir, String excludeDir)
    {
        if (dir == null)
            return;

        // This adapter acts as the filter, so only readable, non-hidden .sev files and
        // subdirectories come back.
        File[] files = dir.listFiles(this);
        if (files == null)
            return;

        for (int i = 0; i < files.length; ++i) {
            File f = files[i];
            if (f == null)
                continue;
            if (f.isDirectory()) {
                // excludeDir is passed down the recursion, so a matching folder is skipped at any
                // depth. A null excludeDir descends into every subfolder.
                if ((excludeDir != null && !f.getAbsolutePath().endsWith(excludeDir)) || excludeDir == null)
                    addFiles(docs, f, excludeDir);
            }
            else if(f.isFile()) {
                Uri uri = Uri.fromFile(f);
                if (uri != null)
                    createAndAddDoc(docs, uri);
            }
       }
    }

    //----------------------------------------------------------------------------------------------------
    public void addDocumentFiles(ArrayList<SEVDocument> docs, DocumentFile dir)
    {
        if (dir == null)
            return;
        // No name filter is applied on this path. includeDocument's .sev check is the only thing
        // that removes other files.
        DocumentFile[] files = dir.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; ++i) {
            DocumentFile f = files[i];
            if (f == null)
                continue;
            if (f.isDirectory()) {
                    addDocumentFiles(docs, f);
            }
            else if(f.isFile()) {
                Uri uri = f.getUri();
                if (uri != null)
                    createAndAddDoc(docs, uri);
            }
        }
    }


    //----------------------------------------------------------------------------------------------------
    public boolean createAndAddDoc(ArrayList<SEVDocument> docs, Uri uri)
    {
        // The cache is checked first so an existing document object and its state are reused.
        SEVDocument doc=documentCache.get(uri);
        if(doc==null) {
            doc = new SEVDocument(uri, context);
            documentCache.put(doc.getUri(), doc);
        }
        // A cached document is still checked against assert_valid and the current filter, so
        // changing the filter can drop it from the list while it stays in the cache.
        if (doc != null && doc.assert_valid() && includeDocument(doc)) {
            docs.add(doc);
            return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------------
    public SEVDocument openDocument(Uri uri)
    {
        // Adds the doc to the cache if it is not there yet
       SEVDocument doc=documentCache.get(uri);
       if(doc==null) {
           doc = new SEVDocument(uri, context);
           documentCache.put(doc.getUri(), doc);
       }
       return doc;
    }

    //----------------------------------------------------------------------------------------------------
    public boolean includeDocument(SEVDocument doc) {
        // Non-.sev paths are always excluded. With all four type bits set, every .sev file passes
        // whatever its type.
        if (doc.getFullPath().toLowerCase(Locale.ENGLISH).endsWith(".sev")) {
            if((getFilter()&Filter_AllDocTypes)==Filter_AllDocTypes)
                return true;
            SEVDocument.SEVDocumentType docType = doc.getDocumentType();
            // Otherwise the document's current type must match a set bit. For example, a mask of
            // Part|Draft (9) rejects an Assembly document, because 9 & 4 is 0. Unrecognised types
            // are rejected.
            switch (docType) {
                case Part:
                    return (getFilter() & Filter_Part) != 0;
                case Sheetmetal:
                    return (getFilter() & Filter_Sheetmetal) != 0;
                case Assembly:
                    return (getFilter() & Filter_Assembly) != 0;
                case Draft:
                    return (getFilter() & Filter_Draft) != 0;
                case Folder:
                    return (getFilter() & Filter_Folder) != 0;
                default:
                    return false;
            }
        }
        else
            return false;
    }


    @Override
    public boolean accept(File dir, String filename) {
        // A File is rebuilt from the directory and name so its readability, hidden flag and kind
        // can be checked.
        File f = new File(dir.getAbsolutePath() + File.separator + filename);
        if (!f.canRead() || f.isHidden())
            return false;
        if (f.isFile()) {
            if (filename.toLowerCase(Locale.ENGLISH).endsWith(".sev"))
                return true;
        }
        else if(f.isDirectory())
            return true;
        return false;
    }
    //----------------------------------------------------------------------------------------------------

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageCount() {
        // Rounds up, so 25 documents with pageSize 10 give 3. A pageSize of 0 or less counts each
        // document as a page.
        return (pageSize > 0) ? (getDocumentCount() + pageSize - 1) / pageSize : getDocumentCount();
    }

    //----------------------------------------------------------------------------------------------------
    public void clearSelection() {
        // Selection is cleared on every cached document, not just the ones in the current list.
        Collection<SEVDocument> sev_docs = documentCache.values();
        Iterator<SEVDocument> iter = sev_docs.iterator();
        while (iter.hasNext()) {
            SEVDocument sev_doc = iter.next();
            sev_doc.setSelected(false);
        }
        // The contents of files/selected are deleted, but the folder itself stays, and refresh
        // then drops any documents it held.
        File selected_dir = new File(context.getFilesDir(), "selected");
        cleanDirectory(selected_dir);
        refresh();
    }

    //----------------------------------------------------------------------------------------------------
    public ArrayList<SEVDocument> getSelection() {
        ArrayList<SEVDocument> sel = new ArrayList<SEVDocument>();
        // Reads the cache rather than the shown list, so documents hidden by the current filter
        // still count if they were selected. Order follows the HashMap.
        Iterator<SEVDocument> iter = documentCache.values().iterator();
        while (iter.hasNext()) {
            SEVDocument sev_doc = iter.next();
            if (sev_doc.isSelected()) {
                sel.add(sev_doc);
            }
        }
        return sel;
    }

    public void asyncLoadStart()
    {
        // Any running task is cancelled first, so two tasks never update the same documents.
        asyncLoadStop();
        ArrayList<AsyncLoadTaskParam> paramArray=new ArrayList<AsyncLoadTaskParam>();
        ArrayList<SEVDocument> docs=getDocuments();
        for(int i=0;i<docs.size();++i)
        {
            SEVDocument doc=docs.get(i);
            // Only documents without a cached preview are queued. If none remain, no task is
            // created and asyncTask stays null.
            if(!doc.hasCachedPreview())
                paramArray.add(new AsyncLoadTaskParam(doc));
        }
        if(!paramArray.isEmpty()) {
            asyncTask=new AsyncLoadTask();
            AsyncLoadTaskParam[] args = new AsyncLoadTaskParam[paramArray.size()];
            args = paramArray.toArray(args);
            asyncTask.execute(args);
        }
    }

    public void asyncLoadCompleted()
    {
        // The refresh rebuilds the list, so includeDocument re-checks each document against the
        // types the task just set.
        asyncTask=null;
        refresh();
    }

    public void asyncLoadStop()
    {
        if(asyncTask!=null)
            asyncTask.cancel(true);
        asyncTask=null;
    }

    //----------------------------------------------------------------------------------------------------
    public static void cleanDirectory(File dir) {
        try {
            // Only the contents are deleted, and the folder passed in is kept.
            if (dir.isDirectory() && dir != null) {
                File[] files = dir.listFiles();
                if(files!=null) {
                    for (int i = 0; i < files.length; i++) {
                        // Subfolders are emptied depth-first before they are deleted, because
                        // File.delete does not remove a non-empty directory.
                        if (files[i].isDirectory()) {
                            cleanDirectory(files[i]);
                            files[i].delete();
                        } else {
                            files[i].delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
