/*
 * Holds static string constants: the name of a preferences store and the keys of the settings kept
 * in it. The keys cover account and mail settings, acquisition options such as filters, lead type
 * and sample duration, doctor details, and ECG group and queue settings. A setting is identified
 * by the string value, not by the field name, so changing a value changes which stored entry is
 * read or written.
 */
package com.bridalin.aecg.sampler.common;

public class Config {
    public static String SharedPreferencesName="Config";

    public static String Username="Username";
    /**
     * The value does not always match the field name. Nickname holds "NickName", MailTo holds
     * "DefaultMailTo" and SampleDurationIndex holds "SampleDurationSelectedIndex".
     */
    public static String Nickname="NickName";
    public static String queryDays="QueryDays";
    public static String MailTo="DefaultMailTo";
    public static String MailCC="DefaultMailCC";
    public static String MailFile="DefaultMailFile";
    public static String FtpPassword="FtpPassword";
    public static String Service="Service";
    public static String Server="Server";
    public static String EditEcgDiag="EditEcgDiag";
    public static String GridPrint="GridPrint";

    public static String NotchFilter="NotchFilter";
    public static String NoiseFilter="NoiseFilter";
    public static String NotchFilterIndex="NotchFilterIndex";
    public static String SampleDuration="SampleDuration";
    public static String SampleDurationIndex="SampleDurationSelectedIndex";
    public static String DeviceType="DeviceType";
    public static String DrName="DrName";
    public static String DrHospital="DrHospital";
    public static String deptNo="DeptNo";
    public static String DoctorSignature="DoctorSignature";
    public static String DrBmpSignature="DrBmpSignature";

    public static String LpFilter="LpFilter";
    public static String LpFilterIndex="LpFilterIndex";
    public static String LeadType="LeadType";
    public static String AutoInterpretation="AutoInterpretation";
    public static String MailProteger="MailProteger";
    public static String ConfigInitialized="ConfigInitialized";
    public static String IsFtpServer="IsFtpServer";
    public static String EcgGroupId="EcgGroupId";
    public static String EcgGroupName="EcgGroupName";
    public static String QueryFrefixAdd="QueryFrefixAdd";
    public static String QueryFrefix="QueryFrefix";
    public static String QueueId="QueueId";
}
