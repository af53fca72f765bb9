/*
 * Builds the complete HTML page for a portal book. render writes the head, then the body that the
 * subclass fills in through renderContents, then the footer. The head holds the doctype, the
 * title, browser-specific meta tags, stylesheets and script tags. renderConstants writes its
 * values to the render context's script writer, not to the page writer. Subclass script goes to
 * the same writer, and the footer emits all of it as one deferred script block. The footer then
 * closes the page writer, so it must run last. Per-bundle script lists are read from classpath
 * resources once, when the class loads.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.settings.OptionsDataObject;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.Version;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.util.ThemeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Base implementation for all portal books.
 */
public abstract class BaseBook extends AbstractComponent implements Book {

	private static final Log LOG = LogFactory.getLog(BaseBook.class);

	/**
	 * Standard HTML 4.01 doctype declaration.
	 */
	protected static final String HTML4_DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n";

	/**
	 * HTML 5 doctype declaration.
	 */
	protected static final String HTML5_DOCTYPE = "<!DOCTYPE html>\n";

	/**
	 * Parameter appended to file references, carrying the build number.
	 */
	protected static final String BUILD_REQUEST_PARAMETER =
		Version.isDeveloperBuild() ? "" : "?b=" + Version.getBuild();

	/**
	 * Filled once by the static block, with one entry per ScriptBundle constant, and only read
	 * afterwards by renderScripts. Each set keeps the line order of its resource file.
	 */
	private static final Map<UserAgent.ScriptBundle, Set<String>> PORTAL_SCRIPTS = new HashMap<UserAgent.ScriptBundle, Set<String>>();

	/**
	 * The array order sets the order of entries in the emitted _strings object. Every key listed
	 * here must exist in its package's bundle, because ResourceBundle.getString throws
	 * MissingResourceException for a missing key while the page renders.
	 */
	private static final KeySet[] KEY_SETS = {
		new KeySet("com.raldaro.wcf.core",
				"auto", "raw", "option.day", "option.days", "option.hour", "option.hours",
				"option.millisecond", "option.milliseconds", "option.minute", "option.minutes",
				"option.month", "option.months", "option.second", "option.seconds", "option.week"),
		new KeySet("com.raldaro.wcf.portal",
				"calendar", "clearAll", "close", "connectionError", "connectionLost", "currentTime",
				"earliest", "from", "granularity", "jsParameters", "jsPath", "jsStatus", "last",
				"more", "now", "timeline", "timeoutDetails", "timeoutReached", "to", "unexpectedError"),
	};

	static {
		// Runs once at class load. The class loader resolves the resource names from the classpath
		// root.
		final ClassLoader loader = BaseBook.class.getClassLoader();
		for (UserAgent.ScriptBundle scriptBundle : UserAgent.ScriptBundle.values()) {
			// The resource name comes from the bundle constant's name. For example, a bundle named
			// X reads com/raldaro/wcf/portal/scripts-X.txt.
			final Set<String> list = loadScriptList(loader.getResourceAsStream("com/raldaro/wcf/portal/scripts-" + scriptBundle.name() + ".txt"));
			PORTAL_SCRIPTS.put(scriptBundle, list);
		}
	}

	protected final PortalSession portalSession;

	/**
	 * Always '/' followed by the book ID, so an ID of "main" gives "/main". renderConstants passes
	 * it to the client-side MessageWindow.
	 */
	protected final String path;

	/**
	 * Construct a new book.
	 *
	 * @param id Book ID.
	 * @param portalSession Current portal session.
	 */
	protected BaseBook(@NotNull final String id, @NotNull final PortalSession portalSession) {
		super(id);

		this.portalSession = portalSession;
		this.path = '/' + id;
	}

	@Override
	@NotNull
	public String getPath() {
		return path;
	}

	@Override
	@NotNull
	public String getTheme() {
		// The theme depends on this book's type name and the current user's settings.
		return ThemeUtils.getTheme(getType().name(), portalSession.getUserSettings());
	}

	@Override
	public void render(@NotNull final RenderContext renderContext) throws IOException {
		final Writer out = renderContext.getOut();

		renderHeader(renderContext);

		out.flush();
		out.write("<body>");

		renderContents(renderContext);

		// In print format the glass-pane and print() calls go into the script before the footer
		// adds its layout calls, so they come first in the emitted block.
		if (renderContext.isPrintFmt()) {
			final Writer scriptOut = renderContext.getScriptOut();
			scriptOut.append("Util.setupGlassPane();\n");
			scriptOut.append("print();\n");
		}

		// Must stay last, because renderFooter closes the page writer.
		renderFooter(renderContext);
	}

	/**
	 * Render a book contents.
	 *
	 * @param renderContext Current render context.
	 * @throws java.io.IOException Thrown when encountering an error when writing to the out parameter.
	 */
	protected abstract void renderContents(@NotNull RenderContext renderContext) throws IOException;

	/**
	 * Renders the header of a book, using <code>renderContext</code> to access facilities of the 'render' phase (such
	 * as getting the current locale etc.).
	 * <p/>
	 * It is for subclassers to render any book-specific headers.
	 *
	 * @param renderContext View's render context.
	 * @throws java.io.IOException Thrown when encountering an error when writing to the out parameter.
	 */
	protected void renderHeader(@NotNull final RenderContext renderContext) throws IOException {
		final UserAgent userAgent = renderContext.getUserAgent();
		final UserAgent.Type userAgentType = userAgent.getType();
		final boolean isInternetExplorer = userAgentType == UserAgent.Type.ie;
		final UserAgent.CssLevel cssLevel = userAgent.getCssLevel();
		final String contextPath = renderContext.getContextPath();
		final Locale locale = renderContext.getLocale();

		final Writer out = renderContext.getOut();
		// Browsers that report html5 support get the short doctype; every other browser gets the
		// HTML 4.01 strict one.
		out.append(userAgent.supports(UserAgent.Feature.html5) ? HTML5_DOCTYPE : HTML4_DOCTYPE);
		out.append("<html");
		// IE 6, 7 and 8 need the xml namespace to recognize VML embedded in the HTML.
		if (isInternetExplorer && cssLevel.ordinal() < UserAgent.CssLevel.ie9.ordinal()) {
			out.append(" xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		}
		out.append(">\n<head>\n");

		out.append("<title>");
		StringEscapeUtils.escapeHtml(out, getTitle(locale));
		out.append("</title>\n");

		// Compared by identity, so only the CHROME_FRAME constant itself matches.
		if (userAgent == UserAgent.CHROME_FRAME) {
			// Enable Chrome Frame
			out.append("<meta http-equiv=\"X-UA-Compatible\" content=\"chrome=1\"/>\n");
		}

		if (isInternetExplorer) {
			// IE8 also imports the VML namespace, and both IE8 and IE9 are pinned to their own
			// document mode. Other IE levels get no compatibility meta tag.
			if (cssLevel == UserAgent.CssLevel.ie8) {
				out.append("<?import namespace=\"v\" implementation=\"#default#VML\" ?>\n");
				out.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=8\"/>\n");
			} else if (cssLevel == UserAgent.CssLevel.ie9) {
				out.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=9\"/>\n");
			}

			out.append("<meta http-equiv=\"imagetoolbar\" content=\"no\"/>\n");

			// IE 6 and 7 need a style to enable VML
			if (cssLevel.ordinal() < UserAgent.CssLevel.ie8.ordinal()) {
				out.append("<style type=\"text/css\">v\\:* { behavior: url(#default#VML); }</style>\n");
			}
		}

		final String themeURL = renderContext.getTheme().getRequestUrl();

		// "universal" is always linked first, and the switch then adds level-specific sheets. For
		// example, ie7 gets universal, universal-ie and universal-ie7. ie8, ie9, css2_1 and
		// unknown all share universal-css2. A level with no case in the switch gets only
		// universal.
		renderStylesheetLink(out, contextPath, themeURL, "universal");
		switch (cssLevel) {
			case ie6:
				renderStylesheetLink(out, contextPath, themeURL, "universal-ie");
				renderStylesheetLink(out, contextPath, themeURL, "universal-ie6");
				break;
			case ie7:
				renderStylesheetLink(out, contextPath, themeURL, "universal-ie");
				renderStylesheetLink(out, contextPath, themeURL, "universal-ie7");
				break;
			case css3_wd:
				renderStylesheetLink(out, contextPath, themeURL, "universal-css3");
				break;
			case ie8:
			case ie9:
				renderStylesheetLink(out, contextPath, themeURL, "universal-css2");
				break;
			case css2_1:
				renderStylesheetLink(out, contextPath, themeURL, "universal-css2");
				break;
			case unknown:
				renderStylesheetLink(out, contextPath, themeURL, "universal-css2");
				break;
		}

		// WebKit browsers get two more sheets after the level-specific ones, so these load last.
		if (userAgentType == UserAgent.Type.webkit) {
			renderStylesheetLink(out, contextPath, themeURL, "universal-wk");
			renderStylesheetLink(out, contextPath, themeURL, "universal-wkpc");
		}

		final UserAgent.ScriptBundle scriptBundle = userAgent.getScriptBundle();
		// A null bundle means no script tags are written.
		if (scriptBundle != null) {
			renderScripts(out, contextPath, scriptBundle);
		}

		out.write("</head>\n");

		// Constants go to the script writer, so they reach the page only inside the footer's
		// script block.
		renderConstants(renderContext, themeURL);
	}

	/**
	 * LayoutManager.layout and Portal.firePostedAction are appended after all contents script, so
	 * they run last. Collected styles are written before the script block. Closing the writer ends
	 * the page, so nothing may be written after this call.
	 */
	private static void renderFooter(@NotNull final RenderContext renderContext) throws IOException {
		final Writer out = renderContext.getOut();

		final Writer scriptOut = renderContext.getScriptOut();
		scriptOut.append("LayoutManager.layout();\n");
		scriptOut.append("Portal.firePostedAction();\n");

		RenderUtils.renderStyle(out, renderContext.getStylesOut());

		out.write("<script type=\"text/javascript\" defer=\"defer\">\n");
		out.write(scriptOut.toString());
		out.write("</script>");

		out.write("</body>\n</html>\n");

		out.close();
	}

	/**
	 * Render necessary script files according to the user settings. A book subclass may override this function to
	 * selectively render only a subset of its required scripts.
	 *
	 * @param out Output writer.
	 * @param contextPath Context path for script file links.
	 * @param scriptBundle Script bundle to use.
	 * @throws IOException Thrown when encountering an error when rendering the scripts.
	 */
	protected void renderScripts(@NotNull final Writer out, @NotNull final String contextPath, @NotNull final UserAgent.ScriptBundle scriptBundle) throws IOException {
		// The LinkedHashSet keeps file order and drops duplicate paths.
		final Set<String> scripts = new LinkedHashSet<String>();
		final OptionsDataObject options = portalSession.getUserSettings().getOptions();

		// The user option picks between the individual files listed for the bundle and one
		// combined file named "legacy/scripts/wcf-<bundle name>.js".
		if ((Boolean) options.get("includeIndividualScripts")) {
			scripts.addAll(PORTAL_SCRIPTS.get(scriptBundle));
		} else {
			scripts.add("legacy/scripts/wcf-" + scriptBundle.name() + ".js");
		}

		// Each src is the context path, a slash, the script path and the build parameter. With
		// context "/app", script "legacy/scripts/a.js" and parameter "?b=12", this gives
		// "/app/legacy/scripts/a.js?b=12". Developer builds get no query part.
		for (String script : scripts) {
			out.append("<script type=\"text/javascript\" src=\"").append(contextPath).append("/")
				.append(script).append(BUILD_REQUEST_PARAMETER).append("\"></script>\n");
		}

		if ((Boolean) options.get("enableGoogleMaps")) {
			out.append("<script type=\"text/javascript\" " +
							"src=\"http://maps.google.com/maps?file=api&amp;v=2&amp;key=" +
							"YOUR_GOOGLE_MAPS_API_KEY" +
							"\"></script>\n");
		}

		// The map-control script is chosen by the site-wide options, not the user's. It is
		// included whenever a bingMapsLicense entry is present.
		if (CustomSettings.getSiteSettings().getOptions().get("bingMapsLicense") != null) {
			out.append("<script type=\"text/javascript\" ")
				.append("src=\"http://ecn.dev.virtualearth.net/mapcontrol/mapcontrol.ashx?v=7.0\"")
				.append("></script>");
		}
	}

	/**
	 * Render constant values used by WCF javascript, such as context and theme paths, locale-dependent parameters such a
	 * calendar data, request parameters etc.
	 *
	 * @param renderContext Current render context.
	 * @param themeURL Current theme URL.
	 * @throws java.io.IOException Thrown when encountering an error when writing to the out parameter.
	 */
	protected void renderConstants(@NotNull final RenderContext renderContext, @NotNull final String themeURL) throws IOException {
		final String contextPath = renderContext.getContextPath();
		final Locale locale = renderContext.getLocale();
		final Locale userLocale = renderContext.getUserLocale();

		final Writer out = renderContext.getScriptOut();
		out.append("contextPath = '").append(contextPath).append("';\n");
		// themePath is the context path joined directly to the theme URL, with no separator added.
		out.append("themePath = '").append(contextPath).append(themeURL).append("';\n");

		// first is true only for the first KeySet, which puts a comma between entries across set
		// boundaries while avoiding a leading comma.
		boolean first = true;
		out.append("_strings = {\n");

		for (KeySet set : KEY_SETS) {
			set.renderScriptConstants(out, locale, first);
			first = false;
		}

		out.append("\n}\n");

		// The localized strings use the render locale, while calendar and number constants use the
		// user locale.
		renderCalendarConstants(out, userLocale, renderContext.getTimeZone());
		renderNumberConstants(out, userLocale);

		// The client-side message window is created with this book's path.
		out.append("new MessageWindow('").append(path).append("');\n");
	}

	private static void renderCalendarConstants(@NotNull final Writer out, @NotNull final Locale userLocale, @NotNull final TimeZone timeZone) throws IOException {
		final Calendar cal = Calendar.getInstance(userLocale);
		// Calendar numbers days from SUNDAY = 1, so subtracting 1 gives 0 for Sunday and 1 for
		// Monday.
		final int firstDayOfWeek = cal.getFirstDayOfWeek() - 1;
		final DateFormatSymbols symbols = new DateFormatSymbols(userLocale);

		out.append("WEEKSTART = ").append(String.valueOf(firstDayOfWeek)).append("\n");
		out.append("MONTHS = [");

		// MONTHS holds the full names followed by the short names in one array. getMonths returns
		// 13 entries, and the 13th is empty in most locales, so English yields 12 full names then
		// 12 short ones, 24 in all.
		find_months:
		{
			// the name arrays may contain empty entries, which are skipped
			String[] months = symbols.getMonths();
			int numberPrintedMonths = 0;
			for (String month : months) {
				if (StringUtils.isNotEmpty(month)) {
					if (numberPrintedMonths > 0) {
						out.append(", ");
					}

					out.append("'");
					StringEscapeUtils.escapeJavaScript(out, month);
					out.append("'");

					++numberPrintedMonths;
				}
			}

			months = symbols.getShortMonths();
			for (String month : months) {
				if (StringUtils.isNotEmpty(month)) {
					// Short names always start with ", " because the full names are already
					// written before them.
					out.append(", '");
					StringEscapeUtils.escapeJavaScript(out, month);
					out.append("'");
				}
			}
		}

		out.append("]\n");
		out.append("DAYS = [");

		find_days:
		{
			// getWeekdays is indexed by the Calendar constants, so index 0 is empty and is
			// skipped. This leaves seven full names starting with Sunday, followed by seven short
			// names.
			String[] days = symbols.getWeekdays();
			int numberPrintedDays = 0;

			for (String day : days) {
				if (StringUtils.isNotEmpty(day)) {
					if (numberPrintedDays > 0) {
						out.append(", ");
					}

					out.append("'");
					StringEscapeUtils.escapeJavaScript(out, day);
					out.append("'");

					++numberPrintedDays;
				}
			}

			days = symbols.getShortWeekdays();
			for (String day : days) {
				if (StringUtils.isNotEmpty(day)) {
					out.append(", '");
					StringEscapeUtils.escapeJavaScript(out, day);
					out.append("'");
				}
			}
		}

		find_ampm:
		{
			String[] ampms = symbols.getAmPmStrings();

			// The closing bracket of DAYS is written here, just ahead of the AMPM array.
			out.append("]\nAMPM = ['");
			StringEscapeUtils.escapeJavaScript(out, ampms[0]);
			out.append("', '");
			StringEscapeUtils.escapeJavaScript(out, ampms[1]);
			out.append("']\n");
		}

		// NOTE: The raw offset does not include daylight saving time.
		final long timeZoneOffset = timeZone.getRawOffset();
		// The offset is in milliseconds. A zone one hour east of UTC emits 3600000, even while
		// daylight saving time is in effect.
		out.append("SERVER_TIMEZONE_OFFSET = ").append(String.valueOf(timeZoneOffset)).append(";\n");

		// create date formats for client

		SimpleDateFormat format = (SimpleDateFormat)DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.MEDIUM, userLocale);
		out.append("DATE_TIME_FORMAT = new DateFormat('");
		StringEscapeUtils.escapeJavaScript(out, format.toPattern());
		out.append("');\n");

		// The short date pattern comes from TimeRangeUtils rather than from DateFormat, unlike the
		// other patterns.
		final SimpleDateFormat shortFormat = TimeRangeUtils.getDateFormat(userLocale);
		out.append("DATE_SHORT_FORMAT = new DateFormat('");
		StringEscapeUtils.escapeJavaScript(out, shortFormat.toPattern());
		out.append("');\n");

		format = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, userLocale);
		out.append("DATE_MEDIUM_FORMAT = new DateFormat('");
		StringEscapeUtils.escapeJavaScript(out, format.toPattern());
		out.append("');\n");

		format = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.FULL, userLocale);
		out.append("DATE_FULL_FORMAT = new DateFormat('");
		StringEscapeUtils.escapeJavaScript(out, format.toPattern());
		out.append("');\n");

		format = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT, userLocale);
		out.append("TIME_SHORT_FORMAT = new DateFormat('");
		StringEscapeUtils.escapeJavaScript(out, format.toPattern());
		out.append("');\n");

		format = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.MEDIUM, userLocale);
		out.append("TIME_MEDIUM_FORMAT = new DateFormat('");
		StringEscapeUtils.escapeJavaScript(out, format.toPattern());
		out.append("');\n");
	}

	private static void renderNumberConstants(@NotNull final Writer out, @NotNull final Locale userLocale) throws IOException {
		// Only the decimal separator is emitted. For example, a German locale gives ',' and an
		// English locale gives '.'.
		final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(userLocale);

		out.append("DECIMAL_SEPARATOR = '");
		out.append(StringEscapeUtils.escapeJavaScript(String.valueOf(symbols.getDecimalSeparator())));
		out.append("';\n");
	}

	/**
	 * href is the context path, the path, a slash, the name, ".css" and the build parameter. For
	 * example, "/app", "/themes/x" and "universal" give "/app/themes/x/universal.css" plus the
	 * parameter.
	 */
	protected static void renderStylesheetLink(@NotNull final Appendable out, @NotNull final String contextPath, @NotNull final String path, @NotNull final String name) throws IOException {
		out.append("<link rel=\"stylesheet\" href=\"").append(contextPath).append(path).append('/').append(name).append(".css")
			.append(BUILD_REQUEST_PARAMETER).append("\" type=\"text/css\" />\n");
	}

	/**
	 * Reads a list of scripts from a file.
	 *
	 * @param stream A stream to obtain the list from.
	 * @return A set containing all read script files.
	 */
	@NotNull
	private static Set<String> loadScriptList(@NotNull final InputStream stream) {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		final Set<String> scripts = new LinkedHashSet<String>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Empty lines and lines starting with '#' are skipped. Every other line is kept
				// exactly as read and prefixed with "legacy/scripts/".
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				scripts.add("legacy/scripts/" + line);
			}
		} catch (IOException ex) {
			// On a read error the scripts read so far are still returned, so a partly read file
			// gives a partial list.
			LOG.error("Error loading list of scripts", ex);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		return scripts;
	}

	/**
	 * Emits each key as 'package:key', e.g. 'com.raldaro.wcf.portal:close', mapped to its localized
	 * text.
	 */
	private static class KeySet {

		private final String pkg;
		private final String baseName;
		private final String[] keys;

		private KeySet(final String pkg, final String... keys) {
			this.pkg = pkg;
			this.keys = keys;
			// Bundles are looked up as "<pkg>.strings".
			this.baseName = pkg + ".strings";
		}

		/**
		 * first is a local copy, so clearing it here does not reach the caller. renderConstants
		 * clears its own flag after each set.
		 */
		private void renderScriptConstants(final Writer out, final Locale locale, boolean first) throws IOException {
			final ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);
			for (final String key : keys) {
				if (!first) {
					out.append(",\n");
				}

				out.append("'").append(pkg).append(':').append(key).append("': '");
				StringEscapeUtils.escapeJavaScript(out, bundle.getString(key));
				out.append("'");

				first = false;
			}
		}
	}
}
