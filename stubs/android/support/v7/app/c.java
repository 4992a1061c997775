package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated name under which the app's code reaches the support library's
 * AlertDialog ("c"), whose Builder is "a_2". No support-library artifact holds this name, so this
 * class hands every call on to the real android.support.v7.app.AlertDialog.Builder.
 */
public class c
{
    /**
     * AlertDialog.Builder under its obfuscated name. Every method but b() returns this builder.
     */
    public static class a_2
    {
        private final AlertDialog.Builder builder;

        public a_2(Context context)
        {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * The plain no-argument step of the chain: the dialog can be cancelled with Back.
         */
        public a_2 a()
        {
            builder.setCancelable(true);
            return this;
        }

        /**
         * setMessage.
         */
        public a_2 b(String message)
        {
            builder.setMessage(message);
            return this;
        }

        /**
         * setPositiveButton with the system "yes" label.
         */
        public a_2 a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.yes, listener);
            return this;
        }

        /**
         * setNegativeButton with the system "no" label.
         */
        public a_2 b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.no, listener);
            return this;
        }

        /**
         * setOnCancelListener.
         */
        public a_2 a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * setView.
         */
        public a_2 a(View view)
        {
            builder.setView(view);
            return this;
        }

        /**
         * create.
         */
        public AlertDialog b()
        {
            return builder.create();
        }
    }
}
