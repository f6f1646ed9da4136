/*
 * Sends SMS text through a web service over a data connection. mainLoop builds the main form with
 * initform, then reads and clears FW.LC every 100 ms and runs the screen or action whose Command
 * object matches. Actions share static state: the current screen in FW.F, FW.CD, FW.A and FW.TB,
 * the field ids the forms keep, and the last server reply in answer. A message goes through
 * getshluz, which builds an address from the number, then sendmess, which posts through
 * openinetsrc; sendform and checkupdate post the same way. The sent count, the traffic total and
 * the saved e-mail live in stores named count, traff and mail, written by writeinfo and read by
 * readinfo.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * All methods except paint, run and the key handlers are static and share the static fields, so
 * only one flow of screens runs at a time, on the thread that calls run.
 */
public class SmsCanvas extends Canvas implements Runnable {
	public static Random random;
	public static Image image;
	public static SmsCanvas instance;
	public static Graphics graphics;
	/**
	 * keyCode keeps the last key pressed; heldKey gets the same value but is cleared on release,
	 * so it is non-zero only while a key is down.
	 */
	public static int 	keyCode;
	public static int heldKey;
	public static int[] buffer;
	public static String quote; 
	/**
	 * mainLoop matches these by object identity, so each field must hold the very object added to
	 * the current screen; the screen methods replace them each time they build a screen.
	 */
	public static Command cmd_snd,
				   clicked,
				   cmd_about,
				   cmdRead,
				   cmd_close,
		           cmd_back,
		           cmd_addoper,
		           cmd_checkupdate,
		           cmd_opers,
		           cmd_info,
		           cmd_send_form;
	// Ответ от сервера 
	public static String answer;
	/**
	 * Each of these ids holds what FS.Lj returned for its field and is later passed to FS.ja to
	 * read that field's text.
	 */
	public static int id_number;
	public static int id_mail;
	public static int id_gorod;
	public static int id_numb;
	public static int id_name;
	/**
	 * Takes the value of every Form.append call, each overwriting the last, so only the newest
	 * item's index is kept.
	 */
	public static int id_static;
	public static int id_shluz;
	public static int id_opername;
	/**
	 * mainLoop repeats while this is 0 and calls destroyApp once it is not.
	 */
	public static int leave;	
 	public void paint(Graphics g) 
	{
		// The static image is drawn at the top-left, with no other drawing.
		g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
	}
					
	public void run() 	{
		try {
			mainLoop();
		} catch (Exception E) {
			// An error that ends mainLoop is printed, and the program closes as at the end of mainLoop
			E.printStackTrace();
			FW.fw.destroyApp(true);
	    }
	}      

    public void keyPressed(int keyCode) { 
    	// Both fields are set, but only heldKey is cleared on release.
    	SmsCanvas.keyCode = keyCode;
   		heldKey = keyCode;
    }


    public void keyReleased(int keyCode) { 
   		// keyCode keeps its value after release; only heldKey goes back to 0.
   		heldKey = 0;
    }
// Кладёт в бд String info параметр String val
	public static void writeinfo(String info, String val) throws Exception {
		// The value goes to RS.L with 1, and readinfo reads it back with RS.j(db, 1), so each
		// store name holds one value under that 1.
		RecordStore mydb;
		boolean	ecount=false;
		mydb=RS.j(info);
		// readinfo makes the same RS.Lja check and the same RS.L(…, "") call before it reads, so
		// reads and writes treat a store in that state alike.
		ecount=(RS.Lja(mydb) == 1);
		if(ecount) RS.L(mydb,"");
		RS.L(mydb,val,1);
		RS.L(mydb);
	}
// Читает из бд String info параметр String val
	public static String readinfo(String info) throws Exception {
		// Returns a new String built from what RS.j gives for 1; gettraff and info treat an empty
		// result as 0.
		String val=new String();
		String val2=new String();		
		boolean	ecount=false;
		RecordStore db;
		db=RS.j(info);
		ecount=(RS.Lja(db) == 1);
		if(ecount) RS.L(db,"");
      	val2=RS.j(db,1);
		val=new String(val2);		
		RS.L(db);
		return new String(val);
	}
// Читает в бд значение счётчика исходящих сообщений
	public static String getcounter()	throws Exception {
		// countadd raises this store after each message the server accepts.
		return readinfo("count");
	}
// Читает в бд значение почты
	public static String getmail()	throws Exception {
		// initform shows a placeholder address when this is empty.
		return readinfo("mail");
	}
// Пишет в бд значение почты
	public static void writemail(String mail)	throws Exception {
		// send_with_err stores the form's e-mail here before each message, so the next initform
		// shows it again.
		writeinfo("mail",mail);
	}
// Увеличивает счётчик на 1 
	public static void  countadd() throws Exception {
		// The stored text is parsed with S.parseInt, raised by one and written back as decimal
		// text: "4" becomes "5".
		int  cint=0;
		String  cstring=new String();
		cint=S.parseInt(readinfo("count"));
		cint++;
		cstring=""+cint;
		writeinfo("count", cstring);
	}
// Пишет в бд объём трафика 
	public static void writetraff(int plus) throws Exception 
	{
		int  cint=0;
		String  cstring=new String();
		// Adds plus to the stored byte total: a stored "2000" plus 150 is written back as "2150".
		cint=S.parseInt(readinfo("traff"));
		cint+=plus;
		cstring=""+cint;
		writeinfo("traff", cstring);
	}
// Читает из бд объём трафика
	public static String gettraff() throws Exception 
	{	
		String sbuf=new String();		
		String sbuf2=new String();
		int ibuf=0;
		sbuf=readinfo("traff");
		sbuf2=new String(sbuf);
		// An empty store counts as 0 bytes.
		if(sbuf2.compareTo("") == 0) {
			sbuf2=new String(String.valueOf('0'));
		}
		ibuf=S.parseInt(sbuf2);
		sbuf=new String();
		// Below 1024 the byte count is shown as is, e.g. 700 gives "700 б"; a negative total fits
		// none of the three ranges and gives an empty string.
		if(((ibuf < 1024) & (ibuf >= 0))==true)	{
			sbuf=sbuf2.concat(" б");
		}
		// From 1024 to 1048575 the count is shown in whole kilobytes, rounded down: 5000 / 1024 =
		// 4 gives "4 Кб". ibuf is divided here, so the megabyte test below cannot match
		// afterwards.
		if(((ibuf >= 1024) & (ibuf < 1048576)) == true) {
			ibuf=ibuf/1024;		// в килобайтах
			sbuf2=(""+ibuf);
			sbuf=sbuf2.concat(" Кб");
		}
		// From 1048576 on, whole megabytes: 3000000 / 1048576 = 2 gives "2 Мб".
		if (ibuf >= (1024*1024)) 
		{
			ibuf=ibuf/(1024*1024);		// в мегабайтах
			sbuf2=(""+ibuf);
			sbuf=sbuf2.concat(" Мб");
		}
		return sbuf;
	}	
// Возвращает -1, если русская буква, иначе 0 
	public static int isRussian(int value) throws Exception {
		int res = 0;
		// The or-pairs reduce to value >= 1040 and value <= 1103, the Unicode range from А to я; Ё
		// (1025) and ё (1105) lie outside it and return 0.
		res=(((value >= 1072) | (value >= 1040))&((value <= 1103) | (value <= 1071))) ? -1 : 0;
		return res;	
	}	
// Заменяет русские буквы на # и код символа
	public static String encode(String s) throws Exception {
		// newresult copies result after each step, so an empty s returns an empty string.
		String result = new String();
		String newresult = new String();
		int i = 0;
		// Each position from 0 to length-1 is handled once: values in the 1040..1103 range become
		// # and their decimal code (1040 gives "#1040"); %, &, = and + become % and lowercase hex
		// (+ gives "%2b"); anything else is copied as a char.
		for(i = 0; (s.length() - 1 >= i) == true; i++) {
			if(isRussian(S.gc(s,i)) != 0) {
				result = result.concat("#");
				result = result.concat((""+S.gc(s,i)));
				newresult = new String(result);
			}
			else {
					// %, &, = and + would change the fields of the url-encoded body: they go as % and their hex code
					if("%&=+".indexOf(S.gc(s, i)) != -1) result = result.concat("%"+Integer.toHexString(S.gc(s, i)));
					else result = result.concat(String.valueOf((char)(S.gc(s, i))));
					newresult = new String(result);
			}
		}
		return new String(newresult);
	}
// Делает первоначальную форму приложения
	public static void initform() throws Exception  {
			// Rebuilds the main form from scratch after every other screen closes. Each call also
			// makes fresh Command objects, which are what mainLoop compares against from then on.
			String form_number;
			form_number = new String();
			String form_mail;
			form_mail = new String();
			// Значения полей читаются до пересоздания формы
			form_number=FS.ja(id_number);
			form_number = new String(form_number);
			// This value is replaced below by the stored e-mail, so the address shown comes from
			// the mail store, not from the old form.
			form_mail=FS.ja(id_mail);
			FW.F = new Form(new String());
			FW.F.setCommandListener(FW.fw);
			// The local image hides the static field, so what paint draws is not changed here.
			Image image=Image.createImage("/logo.png");
			id_static = FW.F.append(image);
			id_static = FW.F.append(String.valueOf('\r')+String.valueOf('\n'));
			// A number typed before survives the rebuild because it was read from the old form
			// with id_number before this call reassigns id_number.
			id_number = FS.Lj("Номер:",form_number, 20, TextField.PHONENUMBER);	
			form_mail=getmail();
			form_mail=new String(form_mail);
		    // With no stored e-mail the placeholder address fills the field; FS.ja(id_mail) then
		    // reads that text unless the user edits it, and send_with_err stores it.
		    if (form_mail.compareTo("") == 0) {
				id_mail = FS.Lj("Указать E-mail:", "contact@vendor.example", 30,TextField.EMAILADDR);			
			}
			else id_mail = FS.Lj("Указать E-mail:", form_mail, 30,TextField.EMAILADDR);
			// Shown once, after its fields: MicroEmulator focuses a field only when it is there at
			// showing, and showing the current form again takes the focus away for good.
			Display.getDisplay(FW.fw).setCurrent(FW.F);
			// The addCommand calls below go through FW.CD, so it must point at the new form first.
			FW.CD=FW.F;
			// A new object on each call: the cmd_snd of an earlier form no longer matches in
			// mainLoop.
			cmd_snd = new Command("Ввести текст", Command.OK,1);	
			// Выводить доступных операторов
			cmd_opers = new Command("Операторы",Command.SCREEN,1);
			// Добавить нового оператора
			cmd_addoper = new Command("Добавить оператора",Command.SCREEN,1);
			// Информация 
			cmd_info = new Command("Инфо",Command.SCREEN,1);
			// Проверка обновлений
			cmd_checkupdate=new Command("Обновление",Command.SCREEN,1);
			// О программе
			cmd_about = new Command("О программе",Command.SCREEN,1);

			FW.CD.addCommand(cmd_snd);
			FW.CD.addCommand(cmd_opers);
			FW.CD.addCommand(cmd_addoper);
			FW.CD.addCommand(cmd_info);
			FW.CD.addCommand(cmd_about);
			FW.CD.addCommand(cmd_checkupdate);
	}
	/**
	 * Turns an openinetsrc result into an alert: 1 shows "host unreachable", 2 a send error. Each
	 * alert holds the calling thread for 3 seconds and the method returns 0; any other value, 0
	 * included, shows nothing and returns -1.
	 */
	public static int showerrormessage(int errno) throws Exception {	
		int result=-1;
		if(errno == 1) {
			FW.A = new Alert("Ошибка","Хост недоступен", Image.createImage("/warning.png"), AlertType.ERROR);
			Display.getDisplay(FW.fw).setCurrent(FW.A);
			FW.CD=FW.A;
			FW.A.setCommandListener(FW.fw);
			Thread.sleep(3000);
			result=0;
		}
		if(errno == 2) {
			FW.A = new Alert("Ошибка","Ошибка отсылки данных", Image.createImage("/warning.png"), AlertType.ERROR);
			Display.getDisplay(FW.fw).setCurrent(FW.A);
			FW.CD=FW.A;
			FW.A.setCommandListener(FW.fw);
			Thread.sleep(3000);
			result=0;
		}
		return result;
	}
// Отсылает данные в интернет
	public static int openinetsrc(String site, String reqs) throws Exception {
		// Posts reqs to site and waits for a status. The result is 0, becomes 1 when hcon.L(site)
		// is not -1, and becomes 2 when the status is not 200, a later step overwriting an earlier
		// one. The reply body is left in answer, where checkupdate and sendmess search it for
		// words.
		int result=0;
		int code;
		// http-соединение
		H hcon=new H();
		// Ответ сервера
		String str=new String();		
		// Команда для нажатия
		Command cmd1 = new Command(new String(),Command.SCREEN,1);
		// Команда для отмены
		Command cmd2 = new Command(new String(),Command.SCREEN,1);
		code=0;
		result=0;
		// Преопределённый ответ от сервера
		answer=new String("");
		// Примерный объём запроса для учёта трафика
		str=new String(site);
		str=str+(reqs+"User-agent Easy SMS Content-type application/x-www-form-urlencoded Content-Length");
		int length;
	    length=reqs.length();
		str=str+length;
		writetraff(str.length());
		if(hcon.L(site) != -1) {
			result = 1;
		}
	// Отправляем метод и заголовки запроса
		hcon.c("POST");
		hcon.L("User-agent","Easy SMS" );
		hcon.L("Content-type","application/x-www-form-urlencoded");
		length=reqs.length();
		hcon.L("Content-Length", length+"");
		hcon.o(reqs);
		// И прерыватель получения ответа
		cmd2 = new Command("Отмена", Command.EXIT,1);
		// Cancel goes on whatever screen FW.CD is while waiting, and only this object ends the
		// wait as a cancel.
		FW.CD.addCommand(cmd2);
		// cmd1 and cmd2 start as different objects, so the loop is entered. It ends when the
		// cancel command is picked or a status code is received.
		while(cmd1 != cmd2) { 
			// Each pass takes FW.LC and clears it, so a command picked during the wait is used up
			// here rather than by mainLoop.
			cmd1=FW.LC;
			FW.LC=null;
		 	if(cmd1 == cmd2) {
				// On cancel, a code other than 200 makes the result 2, and the main form is
				// rebuilt before the loop is left; initform then sets FW.F and FW.CD again.
				if(code != 200) {
					result=2;
				}
				FW.F = new Form(new String());
				FW.F.setCommandListener(FW.fw);
				Display.getDisplay(FW.fw).setCurrent(FW.F);
				FW.CD=FW.F;
				initform();
				FW.CD.removeCommand(cmd2);
				break;
			}
			// hcon.o() is called with no pause until it returns a non-zero code, which is then
			// compared with 200 below.
			code=hcon.o();
			if(code != 0) {
				break;
			}
		}
		// After a cancel, FW.CD is the form initform made, which was not given cmd2, so this
		// removal has effect only on the normal path.
		FW.CD.removeCommand(cmd2);		
		if(code != 200) {
			result=2;
		}
		// Читаем преопределённый ответ
		str = hcon.j();
		answer=new String(str);	
		// Отсоединяемся от сервера
		hcon.c();
		return result;
		
	}
	/**
	 * Shows a fixed About screen. Its Закрыть command becomes the new cmd_close, which mainLoop
	 * answers with initform.
	 */
	public static void about() throws Exception {
		Image image;
		FW.F = new Form(new String());
		FW.F.setCommandListener(FW.fw);
		Display.getDisplay(FW.fw).setCurrent(FW.F);
		FW.CD=FW.F;
		Display.getDisplay(FW.fw).setCurrent(FW.F);	
		FW.CD=FW.F;
		String verstemp="";
		verstemp="Cheap SMS Version 1.2";
		image=Image.createImage("/icon.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append(verstemp+String.valueOf('\r')+String.valueOf('\n'));
		id_static = FW.F.append("Sample Studio © 2006"+String.valueOf('\r')+String.valueOf('\n'));		
		id_static = FW.F.append("Программа для отсылки СМС"+String.valueOf('\r')+String.valueOf('\n'));	
		id_static = FW.F.append("сообщений через GPRS"+String.valueOf('\r')+String.valueOf('\n'));
		image=Image.createImage("/home.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append("http://www.vendor.example"+String.valueOf('\r')+String.valueOf('\n'));
	
		image=Image.createImage("/mail.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append("contact@vendor.example"+String.valueOf('\r')+String.valueOf('\n'));
		
		image=Image.createImage("/icq.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append("100000000"+String.valueOf('\r')+String.valueOf('\n'));
		
		
		cmd_close = new Command("Закрыть", Command.SCREEN,1);
		FW.CD.addCommand(cmd_close);
	}
	/**
	 * Shows the sent count, the traffic total and a savings figure computed through F from the
	 * count. The savings line and its footnote are added only when that figure is not negative.
	 */
	public static void info()  throws Exception {
		String s;
		s=null;
		int i,i2,i3,i4,i5;
		Image image;
		FW.F = new Form(new String());
		FW.F.setCommandListener(FW.fw);
		Display.getDisplay(FW.fw).setCurrent(FW.F);
		FW.CD=FW.F;
		Display.getDisplay(FW.fw).setCurrent(FW.F);
		FW.CD=FW.F;
		i=1;
		i2=8;
		i3=100;
		i4=0;
		i5=0;
		i5=F.fI(0,i3);
		i4=F.fI(i2);
		i5=F.M(i4,i5);
		s=getcounter();
		s=new String(s);
		// An empty count store is shown as 0 and parsed as 0.
		if(s.compareTo("") == 0) {
			s=new String(String.valueOf('0'));
		}
		i2=S.parseInt(s);
		i2=i2*i;
		i=S.parseInt(s);
		i4=F.fI(i);
		i5=F.M(i4,i5);
		i5=F.fI(i2)-i5;
		i5=F.tI(i5);	
		image=Image.createImage("/ochki.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append(String.valueOf('\r')+String.valueOf('\n'));
		id_static = FW.F.append("Вами отослано "+s+" SMS"+String.valueOf('\r')+String.valueOf('\n'));		
		s=gettraff();
		id_static = FW.F.append("Израсходовано~ "+s+String.valueOf('\r')+String.valueOf('\n'));
		if ((i5 >= 0) == true) 	{
			s=""+i5;
			id_static = FW.F.append("Экономия на сообщениях~ "+s+" руб.*"+String.valueOf('\r')+String.valueOf('\n')+String.valueOf('\r')+String.valueOf('\n'));
			id_static = FW.F.append("* Из расчета, что стоимость 1 СМС = 1руб., стоимость 1 мб GPRS = 8руб.");
		}
		cmd_close = new Command("Закрыть", Command.SCREEN,1);
		FW.CD.addCommand(cmd_close);
	}
	/**
	 * Posts id=c&v=1.2 and searches answer. A reply holding Yes or No appends a note to FW.F,
	 * plays the info sound, waits 4 seconds and rebuilds the main form. Both checks run, so a
	 * reply holding both words does both; a reply with neither leaves the current screen as it is.
	 */
	public static void checkupdate() throws Exception {
		int erno;
		// The result goes to showerrormessage, which alerts only for 1 or 2; the reply is searched
		// afterwards in either case.
		erno = openinetsrc("http://www.service.example/sp/sms_mobile.php","id=c&v="+"1.2");
		showerrormessage(erno);
		erno=answer.indexOf("Yes");
		if(erno != -1)	{
			 // This appends to whatever FW.F is when the reply comes back; after a cancel inside
			 // openinetsrc, that is the main form rebuilt there.
			 id_static = FW.F.append("Доступна новая версия. Скачать можно с сайта - производителя (www.vendor.example)");
			 AlertType.INFO.playSound(Display.getDisplay(FW.fw));
			 Thread.sleep(4000);
			 initform();			 
		}
		erno=answer.indexOf("No");
		if(erno != -1)	{
			 id_static = FW.F.append("Новая версия недоступна. У вас последняя версия программы");
			 AlertType.INFO.playSound(Display.getDisplay(FW.fw));
			 Thread.sleep(4000);
			 initform();
		}
	}
	/**
	 * Shows the checking screen with a close command, then runs checkupdate on the same thread, so
	 * the screen stays until the request returns or is cancelled.
	 */
	public static void  update() throws Exception {
		Image image;
		FW.F = new Form(new String());
		FW.F.setCommandListener(FW.fw);
		Display.getDisplay(FW.fw).setCurrent(FW.F);
		FW.CD=FW.F;
		Display.getDisplay(FW.fw).setCurrent(FW.F);
		FW.CD=FW.F;
		image=Image.createImage("/alert.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append(String.valueOf('\r')+String.valueOf('\n'));
		id_static = FW.F.append("Идёт проверка обновления..."+String.valueOf('\r')+String.valueOf('\n'));
		cmd_close = new Command("Закрыть", Command.SCREEN,1);
		FW.CD.addCommand(cmd_close);
		checkupdate();
	}
	/**
	 * Shows the list of operators; its Закрыть becomes cmd_close, handled by mainLoop with
	 * initform.
	 */
	public static void  operators() throws Exception {
		Image image;
		FW.F = new Form(new String());
		FW.F.setCommandListener(FW.fw);
		Display.getDisplay(FW.fw).setCurrent(FW.F);
		FW.CD=FW.F;
		Display.getDisplay(FW.fw).setCurrent(FW.F);
		FW.CD=FW.F;
		id_static = FW.F.append("Поддерживаемые операторы: "+String.valueOf('\r')+String.valueOf('\n'));
		image=Image.createImage("/beeline.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append("Билайн"+String.valueOf('\r')+String.valueOf('\n'));
		image=Image.createImage("/megafon.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append("Мегафон (Поволжьеб Москва)"+String.valueOf('\r')+String.valueOf('\n'));		
		image=Image.createImage("/smarts.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append("Смартс (Пенза-GSM)"+String.valueOf('\r')+String.valueOf('\n'));		
		image=Image.createImage("/mts.png");
		id_static = FW.F.append(image);
		id_static = FW.F.append("MTC"+String.valueOf('\r')+String.valueOf('\n'));
		cmd_close = new Command("Закрыть", Command.SCREEN,1);
		FW.CD.addCommand(cmd_close);
	}	
	/**
	 * Builds the operator request form. The ids stored here are read by sendform when mainLoop
	 * sees cmd_send_form.
	 */
	public static void  add_oper() throws Exception {
		FW.F = new Form(new String());
		FW.F.setCommandListener(FW.fw);
		id_static = FW.F.append("Если ваш оператор не поддерживается программой, то оставив "+"заявку, ваш оператор появится в следующей версии программы."+String.valueOf('\r')+String.valueOf('\n'));
		id_name=FS.Lj("Ваше имя:", "",30, TextField.ANY);
		id_opername=FS.Lj("Название оператора:", "",30, TextField.ANY);
		id_gorod=FS.Lj("Ваш город:","",30, TextField.ANY);
		id_numb=FS.Lj("Номер, принадлежащий оператору:", "",20, TextField.PHONENUMBER);
		id_shluz=FS.Lj("Шлюз для отсылки СМС:", "",20, TextField.EMAILADDR);
		// Shown once, after its fields, as in initform
		Display.getDisplay(FW.fw).setCurrent(FW.F);
		FW.CD=FW.F;
		cmd_send_form=new Command("Отправить", Command.SCREEN,1);	
		FW.CD.addCommand(cmd_send_form);
		cmd_close = new Command("Закрыть", Command.SCREEN,1);
		FW.CD.addCommand(cmd_close);
	}
	/**
	 * Result 0 counts as success: a 3-second alert, then the main form. Any other result goes to
	 * showerrormessage and the form stays.
	 */
	public static void  sendform() throws Exception {
		String sbuf;
		sbuf=null;
		int erno;
		erno=0;
		// All fields pass through encode, so that a + or & in them stays in its field.
		sbuf=encode(FS.ja(id_numb));
		// The body has a fixed order, id=a&numb=…&name=…&gorod=…&shluz=…&opername=…; a number
		// typed as 12+3 is sent as numb=12%2b3.
		sbuf="id=a&numb="+sbuf;
		sbuf=sbuf+"&name="+encode(FS.ja(id_name));
		sbuf=sbuf+"&gorod="+encode(FS.ja(id_gorod));
		sbuf=sbuf+"&shluz="+encode(FS.ja(id_shluz));
		sbuf=sbuf+"&opername="+encode(FS.ja(id_opername));
		erno=openinetsrc("http://www.service.example/sp/sms_mobile.php", sbuf);
		if(erno == 0)
		{
			FW.A = new Alert("Успешно","Заявка отправлена. Спасибо.", Image.createImage("/warning.png"), AlertType.INFO);
			Display.getDisplay(FW.fw).setCurrent(FW.A);
			FW.CD=FW.A;
			FW.A.setCommandListener(FW.fw);
			Thread.sleep(3000);
			initform();
			return;
		}
		showerrormessage(erno);
	}
	// Возвращает значение шлюза для определённого оператора
	public static String getshluz(String phonenumber) throws Exception {
		Command clickd;
		Image image;
		String shluz=new String();
		// A 12-character number that starts with + is cut to its last 11 characters,
		// so it then passes the length check below.
		if(((phonenumber.length()==12)&(S.gc(phonenumber,0)=='+'))==true) {
			// Это поможет для юзеров, которые ставят +71234567890
			phonenumber=phonenumber.substring(1,12);
			
		}
        if((phonenumber.length() == 11) == true) {
			if((S.gc(phonenumber,0) == '7') == true) {
				phonenumber=S.gc(phonenumber,'7',0);
		 	}
			// indexOf reports the first occurrence, so a code counts only if it does not also
			// start at index 0. The checks are separate ifs on the same index, so at most one
			// distinct code can match.
			if((phonenumber.indexOf("927")==1) == true) {
				image=Image.createImage("/megafon.png");
				id_static = FW.F.append(image);
				id_static = FW.F.append("Оператор: "+"Мегафон Поволжье");
				Display.getDisplay(FW.fw).setCurrent(FW.F);
				FW.CD=FW.F;
				shluz=phonenumber+"@sms.mgsm.ru";
			}
			if((phonenumber.indexOf("920")==1) == true) {
				image=Image.createImage("/megafon.png");
				id_static = FW.F.append(image);
				id_static = FW.F.append("Оператор: "+"Мегафон Москва");
				Display.getDisplay(FW.fw).setCurrent(FW.F);
				FW.CD=FW.F;
				shluz=phonenumber+"@sms.megafonmoscow.ru";
			}
			if((phonenumber.indexOf("095")==1) == true) {
				image=Image.createImage("/megafon.png");
				id_static = FW.F.append(image);
				id_static = FW.F.append("Оператор: "+"Мегафон Москва");
				Display.getDisplay(FW.fw).setCurrent(FW.F);
				FW.CD=FW.F;
				shluz=phonenumber+"@sms.megafonmoscow.ru";
			}
			if((phonenumber.indexOf("902")==1) == true) {
				image=Image.createImage("/smarts.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@penza-gsm.ru";
				id_static = FW.F.append("Оператор: "+"Смартс");
			}
			if((phonenumber.indexOf("904")==1) == true) {
				image=Image.createImage("/smarts.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@penza-gsm.ru";
				id_static = FW.F.append("Оператор: "+"Смартс");
			}
			if((phonenumber.indexOf("908")==1) == true) {
				image=Image.createImage("/smarts.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@penza-gsm.ru";
				id_static = FW.F.append("Оператор: "+"Смартс");
			}
			if((phonenumber.indexOf("950")==1) == true) {
				image=Image.createImage("/smarts.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@penza-gsm.ru";
				id_static = FW.F.append("Оператор: "+"Смартс");
			}
			
			if((phonenumber.indexOf("903")==1) == true) {
				image=Image.createImage("/beeline.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.beemail.ru";
				id_static = FW.F.append("Оператор: "+"Билайн");
			}
			if((phonenumber.indexOf("905")==1) == true) {
				image=Image.createImage("/beeline.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.beemail.ru";
				id_static = FW.F.append("Оператор: "+"Билайн");
			}
			if((phonenumber.indexOf("906")==1) == true) {
				image=Image.createImage("/beeline.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.beemail.ru";
				id_static = FW.F.append("Оператор: "+"Билайн");
			}
			if((phonenumber.indexOf("909")==1) == true) {
				image=Image.createImage("/beeline.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.beemail.ru";
				id_static = FW.F.append("Оператор: "+"Билайн");
			}
			if((phonenumber.indexOf("960")==1) == true) {
				image=Image.createImage("/beeline.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.beemail.ru";
				id_static = FW.F.append("Оператор: "+"Билайн");
			}
			if((phonenumber.indexOf("961")==1) == true) {
				image=Image.createImage("/beeline.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.beemail.ru";
				id_static = FW.F.append("Оператор: "+"Билайн");
			}
			if((phonenumber.indexOf("910")==1) == true) {
				image=Image.createImage("/mts.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.gate.ru";
				id_static = FW.F.append("Оператор: "+"MTC");
			}			
			if((phonenumber.indexOf("915")==1) == true) {
				image=Image.createImage("/mts.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.gate.ru";
				id_static = FW.F.append("Оператор: "+"MTC");
			}
			if((phonenumber.indexOf("916")==1) == true) {
				image=Image.createImage("/mts.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.gate.ru";
				id_static = FW.F.append("Оператор: "+"МТС");
			}
			if((phonenumber.indexOf("917")==1) == true) {
				image=Image.createImage("/mts.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.gate.ru";
				id_static = FW.F.append("Оператор: "+"МТС");
			}
			if((phonenumber.indexOf("917")==1) == true) {
				image=Image.createImage("/mts.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.gate.ru";
				id_static = FW.F.append("Оператор: "+"МТС");
			}
			if((phonenumber.indexOf("901")==1) == true) {
				image=Image.createImage("/beeline.png");
				id_static = FW.F.append(image);
				shluz=phonenumber+"@sms.gate.ru";
				id_static = FW.F.append("Оператор: "+"Билайн");
			}
		} 
		else {
			// Выводим сообщение о том, что формат номера неправильный
				FW.A = new Alert("Ошибка","Неверный номер. Пример:79270000000", Image.createImage("/warning.png"), AlertType.ERROR);
				Display.getDisplay(FW.fw).setCurrent(FW.A);
				FW.CD=FW.A;
				FW.A.setCommandListener(FW.fw);
				// The loop below stops on the first non-null FW.LC, so any command, not only Read,
				// ends the wait.
				cmdRead = new Command("Read",Command.OK,1);
				FW.CD.addCommand(cmdRead);
				// Ожидание нажатия любой команды
				do  
				{
					Thread.sleep(100);
					clickd=FW.LC;
					FW.LC=null;
				} while(clickd == null);
				// Возвращаемся к основной форме
				FW.F = new Form(new String());
				FW.F.setCommandListener(FW.fw);
				Display.getDisplay(FW.fw).setCurrent(FW.F);
				FW.CD=FW.F;
				initform();
			}
		// An empty result means the number was not accepted, which send_with_err checks.
		return new String(shluz);
	}
	
	/**
	 * Posts id=s with the address as n, the form's e-mail as m and the text as b; n is sent as is,
	 * while m and b pass through encode. Returns -1 when the reply contains Ok and 0 otherwise,
	 * whatever status openinetsrc gave.
	 */
	public static int  sendmess(String shluz, String b) throws Exception {
		int result=0;
		result=0;
		String sbuf;
		sbuf=null;
		sbuf="id=s&n="+shluz;
		sbuf=sbuf+"&m="+encode(FS.ja(id_mail));
		sbuf=sbuf+"&b="+encode(b);
		int erno;
		erno=openinetsrc("http://www.service.example/sp/sms_mobile.php",sbuf);
		// The alert for result 1 or 2 comes before the reply is checked, so the caller may show a
		// second alert after it.
		showerrormessage(erno);
		erno=answer.indexOf("Ok");
		if(erno != -1)	{
			result=-1;
		}
		return result;
	}

	

	/**
	 * Handles one message: look up the address, store the e-mail, show a 200-character text box,
	 * wait for a command, then send and go back to the main form.
	 */
	public static void  send_with_err() throws Exception 
	{
		int erno;		
		Command clickd;
		erno=0;
		// clickd starts as a fresh Command, so when the number is rejected the Back check at the
		// end cannot match.
		clickd=new Command(new String(),Command.SCREEN,1);
		
		// Формируем нужный шлюз (если шлюз "", то номер неверный)
		String shluz=getshluz(FS.ja(id_number));
		if((shluz.compareTo("")==0)==false)
		{
			// The e-mail is saved before the text is written, so it is kept even if the user goes
			// back.
			writemail(FS.ja(id_mail));		   	
			// The operator line that getshluz appended stays on screen for 3 seconds before the
			// text box replaces it.
			Thread.sleep(3000);
			// Если все правильно - форма с текстбоксом...
			FW.TB = new TextBox("Ваше сообщение:", "", 200, TextField.ANY);
			Display.getDisplay(FW.fw).setCurrent(FW.TB);
			FW.CD=FW.TB;
			FW.TB.setCommandListener(FW.fw);
			cmd_back = new Command("Назад", Command.BACK,1);
			FW.CD.addCommand(cmd_back);
			Command cmd_send = new Command("Отправить", Command.OK,1);
			FW.CD.addCommand(cmd_send);
			// Ожидание нажатия любой команды
			do  
			{
				Thread.sleep(100);
				clickd=FW.LC;
				FW.LC=null;
			} while(clickd == null);
			
			// Теперь отправляем 
			if(clickd == cmd_send)
			{
				String msg;
				msg=FW.TB.getString();
				FW.CD.removeCommand(cmd_back);
				erno=sendmess(shluz, msg);
				// sendmess signals success with -1, so the test is against -1, not 0.
				if(erno == -1)
				{
					// Сообщение отпралено удачно
					// Выводим сообщение об окончании отправки
					FW.A = new Alert("SMS","Сообщение успешно отослано!", Image.createImage("/warning.png"), AlertType.INFO);
					Display.getDisplay(FW.fw).setCurrent(FW.A);
					FW.CD=FW.A;
					FW.A.setCommandListener(FW.fw);
					// The counter grows only after a reply containing Ok.
					countadd();
					FW.A.getType().playSound(Display.getDisplay(FW.fw));
					Thread.sleep(3000);
					// Делаем для канваса форму меню
					FW.F = new Form(new String());
					FW.F.setCommandListener(FW.fw);
					Display.getDisplay(FW.fw).setCurrent(FW.F);
					FW.CD=FW.F;
					initform();
				}
				else
				{
					// Если сообщение не отправлено, то выводим ошибку 
					FW.A = new Alert("SMS","Ошибка отправки сообщения!", Image.createImage("/warning.png"), AlertType.ERROR);
					Display.getDisplay(FW.fw).setCurrent(FW.A);
					FW.CD=FW.A;
					FW.A.setCommandListener(FW.fw);
					FW.A.getType().playSound(Display.getDisplay(FW.fw));
					Thread.sleep(3000);
					// Делаем для канваса форму меню
					FW.F = new Form(new String());
					FW.F.setCommandListener(FW.fw);
					Display.getDisplay(FW.fw).setCurrent(FW.F);
					FW.CD=FW.F;
					initform();
				}
			}
		}
		// Back rebuilds the main form; cmd_back stays this object until the next text box replaces
		// it.
		if(clickd==cmd_back)
		{
			// Удаляем текбокс и выводим меню
			initform();
		}
		return;
	}
		
	/**
	 * Gives every shared field a start value, builds the main form, then handles at most one
	 * picked command per 100 ms pass until leave is non-zero.
	 */
	public static void mainLoop() throws Exception {
		
		random = new Random();
		buffer = new int[25];
		keyCode = 0;
		heldKey = 0;
		quote = new String();
		// Each command field starts as a label-less placeholder not added to any screen, so its
		// check cannot match until a screen method puts the real command in its place.
		cmd_snd = new Command(new String(), Command.SCREEN,1);
		clicked = new Command(new String(), Command.SCREEN,1);
		cmd_about = new Command(new String(), Command.SCREEN,1);
		cmd_close = new Command(new String(), Command.SCREEN,1);
		cmd_back = new Command(new String(), Command.SCREEN,1);
		cmd_opers = new Command(new String(), Command.SCREEN,1);
		cmd_info = new Command(new String(), Command.SCREEN,1);
		cmd_addoper = new Command(new String(), Command.SCREEN,1);
		cmd_send_form = new Command(new String(), Command.SCREEN,1);
		cmd_checkupdate = new Command(new String(), Command.SCREEN,1);
		id_number = 0;
		id_mail = 0;
		id_static=0;
		cmdRead = new Command(new String(), Command.SCREEN,1);
		leave = 0 ;
		// Ответ сервера
		answer=new String();
		id_numb=0; 
		id_shluz=0;
		id_opername=0;
		id_gorod=0;
		id_name=0;
		
		// Создаём форму приложения
		initform();
		leave=0;
		do 
		{
			Thread.sleep(100);
			clicked=FW.LC;
			// Clearing FW.LC after reading means one pick is handled once; the command fields are
			// distinct objects, so at most one branch below runs.
			FW.LC=null;
	
			if(clicked == cmd_snd)
			{
				send_with_err();
			}
			
			if(clicked == cmd_about)
			{
				about();
			}
			
			// cmd_close is the close command of whichever screen was built last.
			if(clicked == cmd_close)
			{
				initform();
			}
			
			if(clicked == cmd_opers)
			{
				operators();
			}
			
			if(clicked == cmd_info)
			{
				info();
			}
			if(clicked == cmd_addoper)
			{
				add_oper();
			}
			if(clicked == cmd_send_form)
			{
				sendform();
			}
			// Проверка обновлений
			if(clicked == cmd_checkupdate)
			{
				update();
			}
		} while(leave == 0) ;
		// Выход из цикла
		FW.fw.destroyApp(true);
	}
}
