/*
 * Receives media player callbacks and mirrors them to the activity and the web page: screen-on
 * state, first-frame and end events, subtitle cues, aspect ratio and track lists. On an error it
 * first retries network errors with growing delays. It then falls back once from an .m3u8 URL to
 * .ts, and only after that notifies the page through ookNativeError.
 */
package app.update;

import N0.E_2;
import N0.G_2;

import com.fendalin.app.MainActivity;

import java.util.Locale;

import s.F_2;
import s.J_2;
import s.T_2;
import s.X_2;
import s.Y_2;
import s.c0_2;
import s.o_2;
import s.x_2;

import z.D_2;

public final class PlayerEventListener implements J_2{
	public final JsBridge bridge;

	public PlayerEventListener(JsBridge bridge){this.bridge=bridge;}

	@Override
	public final void e(int i){
		JsBridge b=bridge;
		MainActivity.updateKeepScreenOn(b.activity);
		// Each script call checks that the page function exists, so a page without the handler
		// ignores it.
		if(i==4)b.activity.webView.evaluateJavascript("window.ookNativeEnded && window.ookNativeEnded()",null);
	}

	@Override public final void j(){
		JsBridge b=bridge;
		b.activity.videoView.setAlpha(1f);
		b.activity.webView.evaluateJavascript("window.ookNativeFirstFrame && window.ookNativeFirstFrame()",null);
	}

	@Override public final void x(int i,boolean q){
		MainActivity.updateKeepScreenOn(bridge.activity);
	}

	@Override public final void m(u.c_2 c){
		JsBridge b=bridge;
		b.activity.subtitleView.setCues(c.a);
	}

	@Override public final void E(Y_2 t){
		JsBridge b=bridge;
		MainActivity a=b.activity;
		D_2 p=a.mediaPlayer;
		boolean turkish=false;
		E_2 languages=p.E().k.listIterator(0);
		while(languages.hasNext()){
			String l=(String)languages.next();
			if(l.equals("tr")||l.equals("tur")){turkish=true;}
		}
		if(turkish){
			// An audio override already set wins over the automatic Turkish pick
			boolean selected=false;
			E_2 m=((G_2)p.E().s.values()).listIterator(0);
			while(m.hasNext()){
				if(((T_2)m.next()).a.c==1){selected=true;break;}
			}
			if(!selected){
				E_2 i=p.y().a.listIterator(0);
				int groupIndex=0;
				boolean done=false;
				while(!done&&i.hasNext()){
					X_2 g=(X_2)i.next();
					if(g.b.c==1){
						for(int k=0;k<g.a;k++){
							o_2 x=g.b.d[k];
							if(!g.a(k))continue;
							String l=x.d,n=x.b;
							// An unlabelled or "und" track qualifies when its name starts with a
							// Turkish label, e.g. "Türkçe 5.1" or "turkish". "trailer" does not,
							// because the word must end at whitespace or the end of the string.
							if((l==null||l.equals("und"))&&n!=null&&n.toLowerCase(Locale.ROOT).matches("^(t\u00fcrk\u00e7e|turkce|turkish|tr)(?:\\s.*|$)")){
								// The id joins the group's position among all groups with the
								// track index, e.g. "2:0". groupIndex grows for every group, so
								// groups whose c is not 1 still count.
								X0.a_2.L(p,"audio",groupIndex+":"+k);
								done=true;
								break;
							}
						}
					}
					groupIndex++;
				}
			}
		}
		MainActivity.pushTracks(a);
	}

	@Override public final void p(c0_2 v){
		JsBridge b=bridge;
		// A zero v.b skips the update and keeps the previous aspectRatio.
		if(v.b>0)b.activity.aspectRatio=v.a*v.c/v.b;
		MainActivity.applyVideoAspect(b.activity);
	}

	@Override public final void s(F_2 e){
		JsBridge b=bridge;
		MainActivity a=b.activity;
		a.videoView.setAlpha(0f);
		int c=e.f;
		// Network errors are retried up to 3 times with a growing delay
		if((c==2001||c==2002||c==2000)&&a.volumeLevel<3){
			String id=a.sessionId;
			long p=a.mediaPlayer.v();
			boolean r=a.mediaPlayer.B();
			a.volumeLevel++;
			// Delays grow with volumeLevel: 1000, then 2000, then 3000 ms. A fourth error moves on
			// to the fallbacks below.
			a.webView.postDelayed(new ResumePlaybackTask(this,id,p,r),a.volumeLevel*1000);
			return;
		}
		// One fallback from an HLS playlist to the plain .ts stream
		if(a.keepAwake&&!a.landscape&&a.lastUrl.matches("(?i).*\\.m3u8(?:\\?.*)?$")){
			// landscape is set first so a failing .ts stream cannot fall back again. A query
			// string is kept, e.g. a.m3u8?x=1 becomes a.ts?x=1.
			a.landscape=true;
			a.lastUrl=a.lastUrl.replaceFirst("(?i)\\.m3u8(?=\\?|$)",".ts");
			a.mediaPlayer.m(x_2.a(a.lastUrl));
			a.mediaPlayer.K();
			D_2 t=a.mediaPlayer;
			t.d0();
			t.a0(1,true);
			return;
		}
		D_2 f=a.mediaPlayer;
		D_2 g=f;
		g.d0();
		g.a0(1,false);
		a.webView.evaluateJavascript("window.ookNativeError && window.ookNativeError()",null);
	}
}
