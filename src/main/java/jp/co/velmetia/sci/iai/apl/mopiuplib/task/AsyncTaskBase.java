/*
 * Base class for the library's background tasks. Subclasses supply a doInBackground that returns
 * an Integer code, and this class forwards AsyncTask's UI-thread callbacks to a single
 * AsyncTaskListener. It also records cancellation on that listener so the listener can query
 * isCancelled. The listener passed in must be non-null, since every callback dereferences it.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.task;

import android.os.AsyncTask;

/**
 * 非同期処理の基底クラス
 */
public abstract class AsyncTaskBase extends AsyncTask<Void, Void, Integer> {

    /** 非同期処理結果のリスナー */
    protected AsyncTaskListener listener;

    /**
     * コンストラクタ
     *
     * @param listener 非同期処理結果のリスナー
     */
    public AsyncTaskBase(final AsyncTaskListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        this.listener.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        // The flag is set before onCancelled runs, so a listener that checks isCancelled inside
        // its own onCancelled already sees true.
        this.listener.cancelled = true;
        this.listener.onCancelled();
    }

    @Override
    protected void onPostExecute(final Integer result) {
        this.listener.onPostExecute(result);
    }

    /**
     * 非同期処理結果のリスナー
     */
    public abstract static class AsyncTaskListener {
        /** キャンセルされたか否か */
        private boolean cancelled;

        /**
         * 非同期処理の開始前に呼び出されます
         */
        public void onPreExecute() {
        }

        /**
         * 非同期処理のキャンセル時に呼び出されます
         */
        public void onCancelled() {
        }

        /**
         * 非同期処理の終了時に呼び出されます
         *
         * @param result 非同期処理結果コード
         */
        public void onPostExecute(final Integer result) {
        }

        /**
         * キャンセルされた場合はtrueを返します
         *
         * @return キャンセルされた場合はtrue
         */
        protected boolean isCancelled() {
            return this.cancelled;
        }
    }
}
