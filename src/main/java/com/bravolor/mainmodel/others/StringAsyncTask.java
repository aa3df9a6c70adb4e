/*
 * Abstract AsyncTask whose parameters, progress values and result are all Strings.
 */
package com.bravolor.mainmodel.others;

import android.os.AsyncTask;

public abstract class StringAsyncTask extends AsyncTask<String, String, String> {
}
