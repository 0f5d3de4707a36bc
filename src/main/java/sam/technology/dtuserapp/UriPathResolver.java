package sam.technology.dtuserapp;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.dialogs.StringDecoder;

/**
 * Helper class for retrieving a filesystem path for a {@link Uri}.
 */
class UriPathResolver
{

    /**
     * Returns a filesystem path for the given {@link Uri}.
     *
     * @param context  context in which to run queries
     * @param uri      {@link Uri} to be resolved to a filesystem path
     * @return the path, or null if it cannot be resolved
     */
    public static String getPath(final Context context, final Uri uri)
    {
        String path_name;

        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri))
        {

            if (StringDecoder.decode("").equals(uri.getAuthority()))
            {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(StringDecoder.decode(""));
                final String type = split[0];

                if (StringDecoder.decode("").equalsIgnoreCase(type))
                {
                    path_name = Environment.getExternalStorageDirectory() + StringDecoder.decode("") + split[1];
                }
                else
                {
                    path_name = null;
                }
            }
            else if (StringDecoder.decode("").equals(uri.getAuthority()))
            {
                final String id = DocumentsContract.getDocumentId(uri);

                if (!TextUtils.isEmpty(id) && id.startsWith(StringDecoder.decode("")))
                {
                    return id.replaceFirst(StringDecoder.decode(""), "");
                }
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse(StringDecoder.decode("")), Long.parseLong(id));
                path_name = queryColumn(context, contentUri, null, null);
            }
            else if (StringDecoder.decode("").equals(uri.getAuthority()))
            {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(StringDecoder.decode(""));
                final String type = split[0];

                final Uri contentUri;
                if (StringDecoder.decode("").equals(type))
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if (StringDecoder.decode("").equals(type))
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if (StringDecoder.decode("").equals(type))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                else
                {
                    contentUri = null;
                }

                final String selection = StringDecoder.decode("");
                final String[] selectionArgs = new String[]{split[1]};
                path_name = queryColumn(context, contentUri, selection, selectionArgs);
            }
            else
            {
                path_name = null;
            }
        }
        else if (StringDecoder.decode("").equalsIgnoreCase(uri.getScheme()))
        {
            path_name = queryColumn(context, uri, null, null);
        }
        else if (StringDecoder.decode("").equalsIgnoreCase(uri.getScheme()))
        {
            path_name = uri.getPath();
        }
        else
        {
            path_name = null;
        }

        return path_name;
    }

    /**
     * Queries the given Uri and returns the value of the projected column in the first row.
     *
     * @param context       The context.
     * @param uri           The Uri to query.
     * @param selection     (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The column value, or null if there is no row or the query fails.
     */
    private static String queryColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {

        final String column = StringDecoder.decode("");
        final String[] projection = {column};

        try (Cursor cursor = context.getContentResolver()
                .query(uri, projection, selection, selectionArgs, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        }
        catch (Exception ignored) {}
        return null;
    }

}
