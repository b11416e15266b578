/*
 * Shows an RTF document read-only inside the shared viewer fragment. It inflates the viewer layout
 * and builds the document info, functions, gesture and print helpers. It also attaches the engine
 * listeners, routes action-bar ids and keyboard shortcuts, and drives a view-settings dialog. The
 * dialog's result toggles no-margin and reflow modes. mbNoMargin and mbReflowText mirror those two
 * engine modes, and each toggle method flips its flag and makes the matching engine call together.
 * The dialog handler keeps the two modes from ending up on at once. isViewMode always reports true
 * and shouldSave always reports false.
 */
package com.privenex.document.viewer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.common.event.OfficeRootFrameLayout;
import com.privenex.common.toast.ToastManager;
import com.privenex.document.baseframe.DocumentFragment;
import com.privenex.document.baseframe.gesture.PhGestureEditCtrl;
import com.privenex.document.extension.actionbar.PhEditActionBar;
import com.privenex.document.function.PhDocViewExtFunction;
import com.privenex.document.function.print.PrintHelper;
import com.privenex.office.DocumentOpenInfo;
import com.privenex.office.PhBaseDefine;
import com.privenex.office.PhDocViewExtInfo;
import com.privenex.office.baseframe.EvBaseViewerFragment;
import com.privenex.office.docview.EvBaseView;
import com.privenex.office.evengine.EvInterface;
import com.privenex.office.util.FragmentInflatorFactory;
import com.privenex.polarisoffice6.R;
import com.privenex.polarisoffice6.common.DlgFactory;
import com.privenex.polarisoffice6.common.InlineMenu.MainInlineMenu;
import com.privenex.polarisoffice6.common.InlineMenu.RtfViewerMainInlineMenu;
import com.privenex.polarisoffice6.common.ViewSettEventDlg;

public class RtfViewerFragment extends EvBaseViewerFragment {

    private ViewSettEventDlg mDialog;
    private boolean mbNoMargin;
    private boolean mbReflowText;

    public RtfViewerFragment() {
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState )
    {
        View view = FragmentInflatorFactory.inflatorFor( inflater, this ).inflate( R.layout.main_viewer, container, false );

        // The root must be an OfficeRootFrameLayout so its touch dispatch can be routed to this
        // fragment; any other layout root fails fast here.
        if( !( view instanceof OfficeRootFrameLayout ) )
            throw new IllegalArgumentException( "Office Root View is not OfficeRootFrameLayout." );

        ( (OfficeRootFrameLayout) view ).setOnDispatchTouchEvent( this );

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        // An InitException from the base setup closes the fragment through finish() instead of
        // propagating.
        try {
            super.onActivityCreated( savedInstanceState );
        } catch (DocumentFragment.InitException e) {
            finish();
        }
    }

    @Override
    protected void onCreateBase() 
    {
        mSurfaceView = (EvBaseView) findViewById( R.id.EvBaseView );
        // mSurfaceView and mView refer to the same EvBaseView instance.
        mView = (EvBaseView) mSurfaceView;
        
        // Open information is read from the hosting activity's intent.
        mDocInfo = new PhDocViewExtInfo( getActivity(), new DocumentOpenInfo.Builder( getActivity() ).getIntentInformation( getActivity() ) );
        mDocFunction = new PhDocViewExtFunction( this );
        mGestureCtrl = new PhGestureEditCtrl( this );
        mPrintHelper = new PrintHelper( this ); 
    }
    
    @Override
    protected void onCreateExtension()
    {
        mActionBar = new PhEditActionBar( this, mDocInfo.getOpenPath() );
    }

    @Override
    public void setEngineListener()
    {
        // Set Listener
        EvInterface.getInterface().ISetEngineListener( this, this, mDocFunction );
        // The engine listeners point at this fragment and mDocFunction, while the three-argument
        // ISetListener is given nulls.
        EvInterface.getInterface().ISetListener( null, null, null );
    }

    @Override
    protected void setEngineClearListener() {
        // Clear Listener
        EvInterface.getInterface().ISetEngineListener( null, null, null );
    }

    @Override
    public void onActionBarEvent(int menuId)
    {
        switch (menuId)
        {
        case 121: // view settings
            onOpenViewDlg();
            break;
        case 81: // print
            // IsWebMode() == 1 corresponds to the reflow state set by onReflowText through
            // ISetWebMode, and printing is refused with a toast while it is active.
            if( EvInterface.getInterface().IsWebMode() == 1 )
                ToastManager.INSTANCE.onMessage( this, R.string.toastpopup_cannot_print_for_reflow_text );
            else
                mPrintHelper.onPrint();
            break;
        default:
            super.onActionBarEvent(menuId);
        }
    }

    @Override
    protected void onSyncEngineBitmap()
    {
        super.onSyncEngineBitmap();
        // After the base class syncs the bitmap, a page thumbnail is requested from the document
        // functions.
        mDocFunction.onCommand( PhBaseDefine.CmdFunction.GET_PAGE_THUMBNAIL );
    }

    @Override
    public int onActivityMsgProc(int nMessageID, int wParam, int lParam, int lParam2, int rsv, Object object)
    {
        switch(nMessageID)
        {
        case 48: // dispatched key event
            processShortCut((KeyEvent)object);
            // Returning 1 marks message 48 as handled; other message ids go to the base class.
            return 1;
        }
        return super.onActivityMsgProc(nMessageID, wParam, lParam, lParam2, rsv, object);
    }

    protected void processShortCut(KeyEvent event)
    {
        // Ctrl is read from the event's meta state. F1 needs no modifier, while F and C only act
        // when Ctrl is held.
        boolean bCtrlkey = (event.getMetaState() & KeyEvent.META_CTRL_ON) !=0;

        switch(event.getKeyCode())
        {
        case KeyEvent.KEYCODE_F1:
            mDocFunction.onCommand( PhBaseDefine.CmdFunction.DOC_HELP );
            break;
        case KeyEvent.KEYCODE_F:
            if(bCtrlkey == true)
            {
                // Ctrl+F is routed as action-bar event 4, which has no case here and so reaches
                // the base class.
                onActionBarEvent(4);
            }
            break;
        case KeyEvent.KEYCODE_C:
            if(bCtrlkey == true)
            {
                mEvInterface.IEditDocument(1, 0, null, 0);
            }
            break;
        }
    }

    @Override
    public void OnReadEmbedChart(int nIndex, int dwScrWidth, int dwScrHeight, boolean rsv)
    {

    }

    private void onOpenViewDlg()
    {
        // The dialog id 47 is the same value the handler's case 47 waits for.
        mDialog = DlgFactory.getInstance().createViewSettDlg( this, 47 );

        // The reflow option can only be chosen once the whole document has finished loading.
        mDialog.setDefaultEnable( "REFLOW_TEXT", mIsTotalLoadComplete );
        // mbNoMargin is re-read from the engine each time the dialog opens, whereas mbReflowText
        // relies only on this fragment's own toggles.
        mbNoMargin = mEvInterface.IGetViewOption() == 4;
        mDialog.setDefaultChecked( "NO_MARGIN_VIEW", mbNoMargin );
        mDialog.setDefaultChecked( "REFLOW_TEXT", mbReflowText );
        mDialog.setEventHandler( mDlgHandler );
        mDialog.show();
    }
    
    private Handler mDlgHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch( msg.what ) 
            {
            case 47: // view settings dialog result
                Bundle bundle = msg.getData();

                Boolean bNoMarginView = (Boolean) bundle.get( "NO_MARGIN_VIEW" );
                Boolean bReflowText = (Boolean) bundle.get( "REFLOW_TEXT" );

                // Each mode only changes when its returned value differs from the current flag,
                // and turning one on first turns the other off. Example: starting with both off
                // and the dialog returning both true, no-margin turns on, then the reflow block
                // turns it back off and enables reflow, so reflow wins.
                if( bNoMarginView != null && mbNoMargin != bNoMarginView )
                {
                    if( bNoMarginView && mbReflowText )
                        onReflowText();

                    onNomarginMode();
                }

                if( bReflowText != null && mbReflowText != bReflowText )
                {
                    if( bReflowText && mbNoMargin )
                        onNomarginMode();

                    onReflowText();
                }
                break;
            }
        }
    };
    
    private void onNomarginMode()
    {
        // The flag flips alongside the single engine call, so calling INoMarginView anywhere
        // without this method would leave mbNoMargin out of step.
        mbNoMargin = !mbNoMargin;
        EvInterface.getInterface().INoMarginView();
    }
    
    public void onReflowText()
    {
        // Reflow on switches the engine to print mode and clears the flag; reflow off switches it
        // to web mode and sets the flag.
        if( mbReflowText == true )
        {
            mbReflowText = false;
            mEvInterface.ISetPrintMode();
        }
        else 
        {
            mbReflowText = true;
            mEvInterface.ISetWebMode();
        }
    }

    @Override
    public boolean isViewMode() {
        return true;
    }

    @Override
    public MainInlineMenu getInlineMenu()
    {
        // The inline menu is created on first request and the same instance is returned
        // afterwards.
        if( mViewerInlineMenu == null )
            mViewerInlineMenu = new RtfViewerMainInlineMenu( this, mView );

        return mViewerInlineMenu;
    }

    @Override
    protected boolean shouldSave()
    {
        // This viewer never asks to save.
        return false;
    }

}
