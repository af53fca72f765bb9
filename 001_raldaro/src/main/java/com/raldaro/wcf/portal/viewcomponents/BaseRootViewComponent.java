package com.raldaro.wcf.portal.viewcomponents;
import com.raldaro.wcf.portal.RootViewComponent;
public abstract class BaseRootViewComponent implements RootViewComponent {
}
