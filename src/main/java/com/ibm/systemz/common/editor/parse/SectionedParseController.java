/*
 * Drives lexing and parsing of a sectioned source document for an editor. Each parse either
 * relexes the existing parse stream incrementally or lexes the whole text. It then either parses
 * fully or reparses the nearest enclosing AST node the parser can handle. A lexer event listener
 * stores the stage-1 and final parse streams, the changed region and the affected AST node while
 * lexing runs, and doParse reads that shared state afterwards, so lexing must come first.
 * Preprocessor marker positions are collected into an offset-sorted region map and handed to the
 * lex stream before each lex. Messages are kept in lexing, parsing and symbol groups, and only the
 * span that was actually reparsed gets cleared.
 */
package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.Tracer;
import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lpg.runtime.IAst;
import lpg.runtime.ILexStream;
import lpg.runtime.IMessageHandler;
import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;
import lpg.runtime.Monitor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * <p>
 * This code adds some additional methods to the BaseParseController needed to
 * easily interface the API with the Language Services for LPG based parser
 * </p>
 */

public abstract class SectionedParseController<T extends SectionedLexer> extends
		BaseParseController {

	/**
	 * Preprocessor statement regions mapped to replacement text, kept in start-offset order by the
	 * comparator set up in the constructor.
	 */
	protected TreeMap<IRegion, String> preprocessorStatements = null;
	/**
	 * Replacement text keyed by marker line number; stays null until setPreparseMarkerReplaceMap
	 * is called.
	 */
	protected Map<Integer, String> markerReplacementText = null;
	protected IResource parseResource;
	protected IAnnotationModel annotationModel;

	private String propertyGroupCompilerOptions;

	/**
	 * One-shot switch: parse sets it back to true after every run, so setting it false forces a
	 * full lex for the next parse only.
	 */
	protected boolean isIncrementalTemporary = true;
	/**
	 * Persistent switch; setSourceCodepage turns it off whenever the new encoding is bidi.
	 */
	protected boolean isIncremental = true;

	protected boolean useCache = true;
	/**
	 * Right margin handed to the lexer in doInitialLex.
	 */
	protected int marginR = 73;
	protected CharsetEncoding encodingCache = null;

	/**
	 * When true, doParse skips parsing and symbol resolution and returns the current AST as it is.
	 */
	protected boolean scanOnly = false;
	protected boolean resolve = true;

	/**
	 * Stream saved on LEXING_COMPLETE; the incremental reparse falls back to it, and the trace
	 * output reads from it.
	 */
	protected SectionedPrsStream lastGoodLexResults;
	/**
	 * Stream saved on LEXING_PRE_STAGE1_COMPLETE_internal; a non-null value is what lets parse
	 * choose the incremental lex, and token readers prefer it.
	 */
	protected SectionedPrsStream lastGoodStage1LexResults;

	/**
	 * AST node the listener reports as affected by the last relexed range; null makes doParse run
	 * a full parse.
	 */
	protected IAst incrementalParseTarget = null;
	/**
	 * Character range reported with INCREMENTAL_LEXNIG_COMPLETE; doParse turns it into a token
	 * range and uses it to widen the cleared message span.
	 */
	protected IRegion incrementalRegion = null;

	protected boolean isSmartLogical = false;

	public SectionedParseController() {
		// Keys compare by offset alone, so two regions with the same start offset count as one key
		// and a later put replaces the earlier message.
		preprocessorStatements = new TreeMap<IRegion, String>(
				new Comparator<IRegion>() {

					public int compare(IRegion r1, IRegion r2) {
						return r1.getOffset() - r2.getOffset();
					}
				});
	}

	public SectionedPrsStream getLastGoodLexResults() {
		return lastGoodLexResults;
	}

	/**
	 * Prefers the stage-1 results, otherwise takes the lexer's current parse stream. Returns null
	 * when neither exists or canReadTokens returns false. A non-null result is meant to go back
	 * through releaseReadLockedParseStream, which calls doneReadingTokens.
	 */
	public SectionedPrsStream<?> getReadLockedParseStream() {
		SectionedPrsStream<?> prsStream = null;
		if (lastGoodStage1LexResults != null) {
			prsStream = lastGoodStage1LexResults;
		} else {
			ILexer lex;
			ILexStream lStrm;
			if ((lex = getLexer()) != null) {
				if ((lStrm = lex.getILexStream()) != null) {
					prsStream = (SectionedPrsStream) lStrm.getIPrsStream();
				}
			}
		}
		return prsStream != null && prsStream.canReadTokens() ? prsStream
				: null;
	}

	public void releaseReadLockedParseStream(SectionedPrsStream<?> prsStream) {
		if (prsStream != null) {
			prsStream.doneReadingTokens();
		}
	}

	/**
	 * Uses the same stream preference as getReadLockedParseStream, but without the canReadTokens
	 * check. With no lexer or no lex stream, the iterator is built over a null stream.
	 */
	public Iterator getTokenIterator(IRegion region) {
		if (lastGoodStage1LexResults != null) {
			return getTokenIterator(region, lastGoodStage1LexResults);
		}

		Tracer.trace(this, 1,
				"Don't have last good results, returning best guess for tokenIterator");
		ILexer lex;
		ILexStream lStrm;
		if ((lex = getLexer()) == null) {
			return getTokenIterator(region, null);
		}
		if ((lStrm = lex.getILexStream()) == null) {
			return getTokenIterator(region, null);
		}
		return getTokenIterator(region, lStrm.getIPrsStream());
	}

	public Iterator getTokenIterator(IRegion region, IPrsStream stream) {
		return new CustomTokenIterator(region.getOffset(), region.getLength(),
				stream);
	}

	/**
	 * Called lazily, from initialize or doInitialLex, only when no lexer exists yet.
	 */
	abstract protected T createNewLexer();

	/**
	 * Called from doInitialLex only while fParser is null, which initialize guarantees on each new
	 * file.
	 */
	abstract protected IParser createNewParser(T lexer);

	/**
	 * Registered on every lexer this class creates. It saves stream references at the stage-1 and
	 * completion events and records the incremental region. On INCREMENTAL_LEXNIG_RANGE_internal
	 * it clears lexing messages over the range and asks the parser which AST node the changed
	 * tokens affect.
	 */
	protected LexerEventListener listener = new LexerEventListener() {

		public void event(String eventType, Object eventInfo) {

			if ("COPYBOOK_NOT_FOUND".equals(eventType)) {
				String copybookName = eventInfo.toString();
				if ((copybookName.equalsIgnoreCase("SQLCA") || copybookName
						.equalsIgnoreCase("SQLDA"))
						&& (fParser != null)
						&& (fParser instanceof ISectionedParser)) {
					// as a first pass at sql, if we find SQLCA or SQLDA
					// copybooks that we couldn't find, assume that we are
					// dealing with SQL

					((ISectionedParser) fParser).putSubParserOpt(
							"COBOL.PARSE",
							"SQL.LINKAGE." + copybookName.toUpperCase(),
							true);

				}
			} else if ("LEXING_PRE_STAGE1_COMPLETE_internal"
					.equals(eventType)
					&& (fLexer.getILexStream().getIPrsStream() instanceof SectionedPrsStream)) {
				// First pass on lex is complete. Save prstream to local var
				// just in case another parse request comes in before the parse
				// completes.
				lastGoodStage1LexResults = (SectionedPrsStream) fLexer
						.getILexStream().getIPrsStream();
				Tracer.trace(this, 3, "Storing PrsStream<"
						+ lastGoodStage1LexResults.hashCode()
						+ "> as last good Stage 1 lex results");
			} else if ("LEXING_COMPLETE".equals(eventType)
					&& (fLexer.getILexStream().getIPrsStream() instanceof SectionedPrsStream)) {
				// store the lex for incremental actions
				lastGoodLexResults = (SectionedPrsStream) fLexer
						.getILexStream().getIPrsStream();
				Tracer.trace(this, 3, "Storing PrsStream<"
						+ lastGoodLexResults.hashCode()
						+ "> as last good lex results");
			} else if ("INCREMENTAL_LEXNIG_COMPLETE"
					.equals(eventType)) {
				incrementalRegion = (IRegion) eventInfo;
			} else if ("INCREMENTAL_LEXNIG_RANGE_internal"
					.equals(eventType)) {
				if (handler instanceof IMessageHandlerExtension) {
					((IMessageHandlerExtension) handler).clearMessages(
							((IRegion) eventInfo).getOffset(),
							((IRegion) eventInfo).getLength(), true, true,
							"lexing");
				}
				// Falls back to lastGoodLexResults when the parser's stream is not a
				// SectionedPrsStream.
				IPrsStream ps = getIncrementalParseStream();
				SectionedPrsStream<?> incrementalParseStream = ps instanceof SectionedPrsStream ? (SectionedPrsStream) ps
						: lastGoodLexResults;
				IRegion info = incrementalParseStream
						.getGlogalTokenRange(
								((IRegion) eventInfo).getOffset(),
								((IRegion) eventInfo).getLength());

				// The trace shows that info is a token range: an offset of 10 with a length of 3
				// names tokens 10 through 12.
				Tracer.trace(this, 1,
						"Reported removed token range is: " + info + " < "
								+ incrementalParseStream.getTokenAt(info.getOffset())
								+ " - "
								+ incrementalParseStream.getTokenAt(info.getOffset()
										+ info.getLength() - 1) + " > ");
				// Without a current AST there is nothing to narrow, so the target is cleared and
				// doParse takes the full-parse path.
				if (fCurrentAst != null) {
					incrementalParseTarget = ((ISectionedParser) fParser)
							.getAffectedAst((IAst) fCurrentAst,
									incrementalParseStream, info);
				} else {
					incrementalParseTarget = null;
				}
			}
		}
	};

	/**
	 * Handles only the SQLCA/SQLDA rule; it is installed through setCopybookNotFoundListener,
	 * separately from the general listener.
	 */
	protected LexerEventListener copybookNotFoundListener = new LexerEventListener() {
		public void event(String eventType, Object eventInfo) {
			if ("COPYBOOK_NOT_FOUND".equals(eventType)) {
				String copybookName = eventInfo.toString();
				if ((copybookName.equalsIgnoreCase("SQLCA") || copybookName
						.equalsIgnoreCase("SQLDA"))
						&& (fParser != null)
						&& (fParser instanceof ISectionedParser)) {
					// as a first pass at sql, if we find SQLCA or SQLDA
					// copybooks that we couldn't find, assume that we are
					// dealing with SQL

					((ISectionedParser) fParser).putSubParserOpt(
							"COBOL.PARSE",
							"SQL.LINKAGE." + copybookName.toUpperCase(),
							true);

				}
			}
		}
	};

	/**
	 * Full lex of the given text. It creates the lexer on first use and resets it with the whole
	 * content. It pushes preprocessor regions and encoding into the lex stream, creates the parser
	 * if needed and rebinds it, and attaches the message handler, wrapped in MessageHandlerAdapter
	 * when it is not an IMessageHandler. Finally it lexes into the parser's stream. Of the 10
	 * progress units begun here, it reports 2.
	 */
	public T doInitialLex(String contents, boolean backgroundCopybook,
			IProgressMonitor monitor) {
		Monitor my_monitor = new PMMonitor(monitor);

		// For a bidi encoding in smart-logical mode, bidi markers are stripped before lexing,
		// while the text with its marks goes to the lex stream further down.
		char[] contentsArray = (encodingCache != null
				&& encodingCache.isBidiEncoding() && isSmartLogical) ? removeBidiMarkers(
				contents).toCharArray()
				: contents.toCharArray();
		@SuppressWarnings("unchecked")
		T lexer = (T) fLexer;
		if (lexer == null) {
			lexer = createNewLexer();
			fLexer = lexer;
			lexer.setCopybookNotFoundListener(copybookNotFoundListener);
			lexer.addEventListener(listener);
		}

		String pathString = null;
		if (fFilePath != null) {
			pathString = fFilePath.toPortableString();
		}

		monitor.beginTask(String.valueOf(pathString), 10);

		// The casts below assume the lexer's stream is a SectionedLpgLexStream.
		lexer.reset(contentsArray, pathString);
		((SectionedLpgLexStream) getLexer().getILexStream())
				.setPreprocessorStatements(preprocessorStatements);
		((SectionedLpgLexStream) getLexer().getILexStream())
				.setCharsetEncodingCache(encodingCache);
		// The include handler receives a clone rather than the shared encoding cache instance.
		if (encodingCache != null) {
			((SectionedLpgLexStream) getLexer().getILexStream())
					.getBaseIncludeStatementHandler()
					.setThreadSafeCharsetEncodingCache(
							encodingCache.clone());
			if (encodingCache.isBidiEncoding() && isSmartLogical) {
				((SectionedLpgLexStream) getLexer().getILexStream())
						.setContentWithBidiMarks(new StringBuffer(contents));
			}
		}
		lexer.setBackgroundCopybook(backgroundCopybook);
		Tracer.trace(this, 1, "Attempting to Parse" + pathString);

		if (fParser == null) {
			fParser = createNewParser(lexer);
		}
		// Binds the parser to the lexer's lex stream before the message handler is set and before
		// lexing fills the parse stream.
		resetParser(lexer);
		if (handler instanceof IMessageHandler) {
			fParser.getIPrsStream().setMessageHandler((IMessageHandler) handler);
		} else {
			fParser.getIPrsStream().setMessageHandler(
					new MessageHandlerAdapter(handler));
		}
		monitor.worked(1);

		lexer.setUseCache(isUseCache());
		lexer.setMarginR(getMarginR());
		// Tokens are produced into the parser's own parse stream, which later parsing reads.
		lexer.lexer(my_monitor, fParser.getIPrsStream());
		monitor.worked(1);
		return lexer;
	}

	// For bidi
	public static String removeBidiMarkers(String contents) {
		return SectionedLpgLexStream.removeBidiMarkers(contents);
	}

	/**
	 * Refreshes preprocessor regions, lexes inside the lexing message group, optionally traces,
	 * then delegates to doParse. For example, with stage-1 results present and both incremental
	 * switches true, the lexer relexes getIncrementalParseStream. If isIncrementalTemporary was
	 * set false, lexing messages are cleared and doInitialLex runs. A bidi encoding takes the
	 * incremental branch whenever stage-1 results exist.
	 */
	public Object parse(String contents, boolean backgroundCopybook,
			IProgressMonitor monitor) {
		refreshPreparserStatementLocations();

		if (handler instanceof MessageHandler) {
			handler.startMessageGroup("lexing");
		}

		if (lastGoodStage1LexResults != null && // we have previous lex
				// results
				((this.isIncremental && this.isIncrementalTemporary) // and this
																		// is an
																		// incremental
																		// parse
				|| // OR
				(encodingCache != null && encodingCache.isBidiEncoding())))
		{
			// The contents argument is not passed on this path; the lexer relexes into the
			// existing parse stream.
			fLexer.lexer(new PMMonitor(monitor), getIncrementalParseStream());
		} else {
			if (handler instanceof IMessageHandlerExtension) {
				((IMessageHandlerExtension) handler)
						.clearMessageGroup("lexing");
			}
			doInitialLex(contents, backgroundCopybook, monitor);
		}
		if (handler instanceof MessageHandler) {
			handler.endMessageGroup();
		}

		if (Tracer.checkTraceLevel(2)) {
			if (incrementalRegion != null) {
				Tracer.trace(this, 2, "Incremental Lex of '"
						+ lastGoodLexResults.getILexStream().toString(
								incrementalRegion.getOffset(),
								incrementalRegion.getOffset()
										+ incrementalRegion.getLength() - 1)
						+ "'");
			}
		}

		if (Tracer.checkTraceLevel(3)) {
			if (incrementalRegion != null) {
				((ISectionedPrsStream) fParser.getIPrsStream())
						.dumpTokens(lastGoodLexResults.getGlogalTokenRange(
								incrementalRegion.getOffset(),
								incrementalRegion.getLength()));
			} else {
				fParser.getIPrsStream().dumpTokens();
			}
		}

		Object parseResults = doParse(monitor);
		// Resetting here limits setIncrementalTemporary(false) to a single parse.
		isIncrementalTemporary = true;
		return parseResults;
	}

	/**
	 * Subclasses may override this; callers fall back to lastGoodLexResults when the result is not
	 * a SectionedPrsStream.
	 */
	protected IPrsStream getIncrementalParseStream() {
		return fParser.getIPrsStream();
	}

	abstract protected boolean isIncompleteSource();

	abstract protected Object doParseIncompleteSource(Monitor monitor,
			int lpgMonitoredRuleSpecialArrayValue);

	/**
	 * Returns null on cancellation. It parses fully when there is no AST or target, or when the
	 * target is the whole AST. Otherwise it reparses the target or one of its ancestors and
	 * splices the result into the tree. A resulting IAst is then resolved and cached, and keywords
	 * are cached once.
	 */
	protected Object doParse(IProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			return null;
		}
		if (!scanOnly) {
			if (handler instanceof MessageHandler) {
				handler.startMessageGroup("parsing");
			}
			Monitor my_monitor = new PMMonitor(monitor);
			// A target equal to the root gains nothing from a partial reparse, so it is handled
			// like a full parse.
			if (getCurrentAst() == null
					|| incrementalParseTarget == null
					|| getCurrentAst() == incrementalParseTarget) {

				if (handler instanceof IMessageHandlerExtension) {
					((IMessageHandlerExtension) handler)
							.clearMessageGroup("parsing");
				}
				if (this.isIncompleteSource()) {
					fCurrentAst = doParseIncompleteSource(
							my_monitor, Integer.MAX_VALUE);
				} else {
					fCurrentAst = fParser.parser(my_monitor, Integer.MAX_VALUE);
				}
				if (fLexer instanceof SectionedLexer) {
					((SectionedLexer) fLexer).fireEvent(
							"PARSING_COMPLETE", new Boolean(
									fCurrentAst != null));
				}
			} else {

				IPrsStream ps = getIncrementalParseStream();
				SectionedPrsStream<?> incrementalParseStream = ps instanceof SectionedPrsStream ? (SectionedPrsStream) ps
						: lastGoodLexResults;
				IRegion info = incrementalParseStream.getGlogalTokenRange(
						incrementalRegion.getOffset(), incrementalRegion
								.getLength());
				IAst tempAst = incrementalParseTarget;
				boolean success = false;
				IAst result = null;
				// Walks up from the target. Each node the parser can handle is reparsed, and the
				// loop stops at the first result that is installed. A failed attempt resets the
				// message group before the next ancestor is tried.
				while (tempAst != null && !success) {
					if (((ISectionedParser) fParser).canHande(tempAst)) {
						incrementalParseStream = (SectionedPrsStream) tempAst
								.getLeftIToken().getIPrsStream();
						result = (IAst) ((ISectionedParser) fParser).reparse(
								tempAst, incrementalParseStream, info,
								my_monitor, false);
						Tracer.trace(this, 3, "doParse incremental of "
								+ tempAst.getClass().getSimpleName()
								+ ", info=" + info + ", result="
								+ (result == null ? "null" : result
										.getClass().getSimpleName()));
						if (result != null) {
							// A root result replaces the AST outright; otherwise success depends
							// on the parent's replace accepting the new node.
							if (tempAst.getParent() == null) {
								fCurrentAst = result;
								success = true;
							} else {
								success = ((IRewritableAst) tempAst.getParent())
										.replace(tempAst, result);
							}
						}
						if (!success) {
							((IMessageHandlerExtension) handler)
									.resetMessageGroup();
						}
					}
					tempAst = tempAst.getParent();

				}
				// The fallback starts from the nearest handled ancestor. If that ancestor has a
				// parent, the target is reparsed error-tolerantly and an error AST replaces the
				// ancestor. If it is the root, the whole document is parsed again.
				if (!success) {
					// no clean stopping point was found,
					// fall back to the nearest handled node
					tempAst = incrementalParseTarget;

					while (tempAst != null
							&& !((ISectionedParser) fParser).canHande(tempAst)) {
						tempAst = tempAst.getParent();
					}
					// reparse the subregion in error tolerant mode
					if (tempAst.getParent() != null) {
						((ISectionedParser) fParser).reparse(
								incrementalParseTarget, incrementalParseStream,
								info, my_monitor, true);
						result = ((ISectionedParser) fParser).createErrorAst(
								tempAst, incrementalParseStream, info);
						success = ((IRewritableAst) tempAst.getParent())
								.replace(tempAst, result);
					} else {
						result = (IAst) fParser.parser(my_monitor,
								Integer.MAX_VALUE);
						fCurrentAst = result;
						success = fCurrentAst != null;

					}
				}
				// Computes the character span to clear. It starts at the result's first token that
				// belongs to the incremental stream, then widens to cover the relexed region.
				// Example: the result starts at 120 and ends at 180, and the region has offset 100
				// and length 10. The span is then 100 to 180, so 81 characters are cleared.
				if (success && handler instanceof IMessageHandlerExtension) {

					int offset = 0;
					if (result.getLeftIToken().getIPrsStream() == incrementalParseStream) {
						offset = result.getLeftIToken().getStartOffset();
					} else {
						IToken token = result.getLeftIToken();
						int tokenIndex = incrementalParseStream
								.getTokenIndex(token);
						// The walk stops at index 1; if no token owned by the stream is found
						// above it, the start stays 0.
						while (token.getIPrsStream() != incrementalParseStream
								&& tokenIndex > 1) {
							token = incrementalParseStream.getTokenAt(--tokenIndex);
						}
						if (tokenIndex > 1) {
							offset = token.getStartOffset();
						}
					}
					offset = Math.min(offset, incrementalRegion.getOffset());
					// The default end is the last character of the stream, used when no owned
					// token is found toward the end.
					int endOffset = incrementalParseStream.getILexStream()
							.getStreamLength() - 1;
					if (result.getRightIToken().getIPrsStream() == incrementalParseStream) {
						endOffset = result.getRightIToken().getEndOffset();
					} else {
						IToken token = result.getRightIToken();
						int tokenIndex = incrementalParseStream
								.getTokenIndex(token);
						while (token.getIPrsStream() != incrementalParseStream
								&& tokenIndex < incrementalParseStream.getSize() - 1) {
							token = incrementalParseStream.getTokenAt(++tokenIndex);
						}
						if (tokenIndex < incrementalParseStream.getSize() - 1) {
							endOffset = token.getEndOffset();
						}
					}
					endOffset = Math.max(endOffset, incrementalRegion
							.getOffset()
							+ incrementalRegion.getLength() - 1);
					((IMessageHandlerExtension) handler).clearMessages(offset,
							1 + endOffset - offset, true, true,
							"parsing");
				}
				// Listeners learn whether the incremental reparse was installed.
				if (fLexer instanceof SectionedLexer) {
					((SectionedLexer) fLexer).fireEvent(
							"PARSING_COMPLETE",
							new Boolean(success));
				}

			}
			if (handler instanceof MessageHandler) {
				handler.endMessageGroup();
			}
			// Together with the 2 units from doInitialLex and the final unit below, this makes up
			// the 10 begun there.
			monitor.worked(7);

			// resolve the symbol table of the new AST
			if (fCurrentAst instanceof IAst) {
				Tracer.trace(
						this,
						2,
						"Received AST, running symbol table resolver now");
				if (handler instanceof MessageHandler) {
					handler.startMessageGroup("symbol");
				}
				if (handler instanceof IMessageHandlerExtension) {
					((IMessageHandlerExtension) handler)
							.clearMessageGroup("symbol");
				}
				// Resolution needs both an ISectionedParser and the resolve flag, but cachedAst is
				// updated either way.
				if (fParser instanceof ISectionedParser && resolve) {
					((ISectionedParser) fParser).resolve((IAst) fCurrentAst);
				}
				cachedAst = fCurrentAst;
				if (handler instanceof MessageHandler) {
					handler.endMessageGroup();
				}
			}

		}
		// Runs on every non-cancelled path, scan-only included.
		cacheKeywordsOnce();
		monitor.worked(1);
		return fCurrentAst;
	}

	public Object parse(String contents, IProgressMonitor monitor) {
		// The two-argument form always treats copybooks as background.
		return parse(contents, true, monitor);
	}

	/**
	 * Forwards an edit to the lexer and always returns null; edits that arrive before any lexer
	 * exists are dropped.
	 */
	public Object queueDocumentEvent(DocumentEvent e) {
		if (fLexer == null) {
			return null;
		} else {
			assert (e != null);
			assert (fLexer instanceof SectionedLexer);
			((SectionedLexer) fLexer).handleDocumentEvent(e);
			return null;
		}
	}


	public int getMarginR() {
		return marginR;
	}

	public void setMarginR(int marginR) {
		this.marginR = marginR;
	}

	public CharsetEncoding cloneCharsetEncodingCache() {
		return encodingCache != null ? encodingCache.clone() : null;
	}

	/**
	 * A bidi codepage switches incremental parsing off until setIncremental turns it back on. An
	 * existing lex stream gets the new cache, and its include handler gets a clone.
	 */
	public void setSourceCodepage(String encodingName,
			char[] characterToIgnoreForByteCount) {
		encodingCache = new CharsetEncoding(encodingName,
				characterToIgnoreForByteCount);
		if (encodingCache != null && encodingCache.isBidiEncoding()) {
			isIncremental = false;
		}
		if (getLexer() != null) {
			((SectionedLpgLexStream) getLexer().getILexStream())
					.setCharsetEncodingCache(encodingCache);
			((SectionedLpgLexStream) getLexer().getILexStream())
					.getBaseIncludeStatementHandler()
					.setThreadSafeCharsetEncodingCache(
							encodingCache.clone());
		}
	}
	
	public void setSmartLogical(boolean isSmartLogical) {
		this.isSmartLogical = isSmartLogical;
	}

	public boolean isUseCache() {
		return useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public boolean isScanOnly() {
		return scanOnly;
	}

	public void setScanOnly(boolean scanOnly) {
		this.scanOnly = scanOnly;
	}

	public boolean isResolve() {
		return resolve;
	}

	public void setResolve(boolean resolve) {
		this.resolve = resolve;
	}

	protected void resetParser(T lexer) {
		fParser.reset(lexer.getILexStream());
	}

	/**
	 * Clears every piece of lex and parse state, including the parser, so the next parse does a
	 * full lex with a new parser. An existing lexer is kept; otherwise one is created with both
	 * listeners attached.
	 */
	public void initialize(IPath filePath, IProject project, MessageHandler handler) {
		cachedAst = null;
		lastGoodLexResults = null;
		lastGoodStage1LexResults = null;
		incrementalParseTarget = null;
		incrementalRegion = null;
		fParser = null;
		fCurrentAst = null;
		super.initialize(filePath, project, handler);
		if (fLexer == null) {
			fLexer = createNewLexer();
			((SectionedLexer) fLexer).setCopybookNotFoundListener(copybookNotFoundListener);
			((SectionedLexer) fLexer).addEventListener(listener);
		}
	}

	public void setParseResource(IResource parseResource) {
		this.parseResource = parseResource;
	}

	public void setAnnotationModel(IAnnotationModel annotationModel) {
		this.annotationModel = annotationModel;
	}

	public void setPreparseMarkerReplaceMap(Map<Integer, String> markerReplaces) {
		markerReplacementText = markerReplaces;
	}

	/**
	 * Returns null when there is no map or no entry for that line.
	 */
	public String getPreparseMarkerText(int lineNumber) {
		if (markerReplacementText != null) {
			return markerReplacementText.get(lineNumber);
		}
		return null;
	}

	public void refreshPreparserStatementLocations() {
		preprocessorStatements.clear();
		if (parseResource != null && annotationModel != null
				&& annotationModel instanceof ResourceMarkerAnnotationModel) {
			try {
				IMarker[] markers = parseResource
						.findMarkers(
								"com.ibm.systemz.common.editor.jface.editor.preprocessormarker",
								false, IResource.DEPTH_ONE);
				for (IMarker marker : markers) {
					// get region
					Position pos = ((ResourceMarkerAnnotationModel) annotationModel)
							.getMarkerPosition(marker);
					if (pos != null) {
						// A marker without a line attribute yields -1, so it gets empty text
						// unless the map has an entry for -1.
						int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
						String message = "";
						if (markerReplacementText != null
								&& markerReplacementText.containsKey(line)) {
							message = markerReplacementText.get(line);
						}
						preprocessorStatements.put(new Region(pos.getOffset(),
								pos.getLength()), message);
					}

					else {
						Tracer.trace(this, 2,
								"Preprocessor marker missing annotation position");
					}
				}
			} catch (CoreException e) {
				// Any failure leaves the map empty rather than partly filled.
				preprocessorStatements.clear();

				e.printStackTrace();
			} catch (NumberFormatException nfe) {
				preprocessorStatements.clear();
				nfe.printStackTrace();
			}
		}
		// The map is pushed even when cleared, so the lex stream never holds stale regions from an
		// earlier refresh.
		if (getLexer() != null && getLexer().getILexStream() != null) {
			((SectionedLpgLexStream) getLexer().getILexStream())
					.setPreprocessorStatements(preprocessorStatements);
		}
	}

	public void setPropertyGroupCompilerOptions(String value) {
		propertyGroupCompilerOptions = value;
	}

	public String getPropertyGroupCompilerOptions() {
		return propertyGroupCompilerOptions;
	}

	/**
	 * Clears all messages off of sub section prs streams.
	 */
	public void clearSubSectionMessages() {
		if (getParser() != null && getParser().getIPrsStream() != null) {
			IPrsStream stream = getParser().getIPrsStream();
			if (stream instanceof SectionedPrsStream) {
				clearSubSectionMessages((SectionedPrsStream) stream);
			}
		}
	}

	/**
	 * Clears messages recursively that occur in subsection prsstreams.
	 */
	private void clearSubSectionMessages(SectionedPrsStream<?> stream) {
		// Children that are not SectionedPrsStream are skipped; only handlers of type
		// SubSectionMessageHandler are cleared, at every nesting depth.
		for (Iterator i = stream.getAllChildrenPrsStreams().iterator(); i
				.hasNext();) {
			Object o = i.next();
			if (o instanceof SectionedPrsStream) {
				if (((SectionedPrsStream) o).getMessageHandler() instanceof SubSectionMessageHandler) {
					((SubSectionMessageHandler) ((SectionedPrsStream) o)
							.getMessageHandler()).clearMessages();
				}
				clearSubSectionMessages((SectionedPrsStream) o);
			}
		}
	}

	public void setIncremental(boolean incremental) {
		this.isIncremental = incremental;
	}

	/**
	 * Applies to the next parse only; parse sets this back to true afterwards.
	 */
	public void setIncrementalTemporary(boolean incremental) {
		this.isIncrementalTemporary = incremental;
	}

}
